package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

/**
 * Sets the flag to true; further calls leave it true.
 */
internal class ShowCreateAction(private val showCreate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCreate.value = true
    }
}
