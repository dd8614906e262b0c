/*
 * Clears the previewed photo by setting the shared preview state back to null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class PreviewPhotoCleared(
    private val previewPhoto: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        previewPhoto.value = null
    }
}
