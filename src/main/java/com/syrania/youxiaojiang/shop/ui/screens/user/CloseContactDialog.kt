/*
 * A no-argument callback that hides the contact dialog by setting its shared visibility state to
 * false.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

internal class CloseContactDialog(private val contactDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        contactDialog.value = false
    }
}
