/*
 * Records the tapped before/after photo string as the one to preview, replacing any earlier
 * choice.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class PreviewBeforeAfterPhotoSelected(
    private val previewPhoto: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        previewPhoto.value = it
    }
}
