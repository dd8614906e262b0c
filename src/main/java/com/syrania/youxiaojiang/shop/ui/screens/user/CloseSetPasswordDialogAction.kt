/*
 * A no-argument callback that hides the set-password dialog by passing false to
 * writeShowPwdDialog.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

/** 取消/关闭(设密码)：关弹窗。 */
internal class CloseSetPasswordDialogAction(
    private val showPwdDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowPwdDialog(showPwdDialogState, false)
    }
}
