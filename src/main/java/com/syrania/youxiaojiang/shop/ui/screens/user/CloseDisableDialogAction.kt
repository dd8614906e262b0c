/*
 * A no-argument callback that hides the disable dialog by passing false to writeShowDisableDialog.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

/** 关闭注销对话框。 */
internal class CloseDisableDialogAction(
    private val showDisableDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowDisableDialog(showDisableDialogState, false)
    }
}
