/*
 * Dismiss callback for the bind dialog that only clears the shared visibility flag.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

private class SettingsDismissAction(private val showBindDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBindDialog.value = false
    }
}
