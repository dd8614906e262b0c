package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

/**
 * 将 showCreate 置为 true，打开创建对话框。
 * Sets the flag to true; further calls leave it true.
 */
internal class ShowCreateAction(private val showCreate: MutableState<Boolean>) : () -> Unit {
    /**
     * This action only opens the dialog. Closing it requires setting showCreate back to false.
     */
    override fun invoke() {
        showCreate.value = true
    }
}
