/*
 * Sets the shared preview state to the chosen photo string, replacing any earlier selection.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class PreviewPhotoSelected(
    private val previewPhoto: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        previewPhoto.value = it
    }
}
