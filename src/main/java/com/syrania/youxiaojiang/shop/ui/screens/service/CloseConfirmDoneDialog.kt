/*
 * Hides the confirm-acceptance dialog by setting its flag to false; it sends no request and leaves
 * busy untouched.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

/**
 * 关闭确认验收对话框。
 */
internal class CloseConfirmDoneDialog(
    private val confirmDoneDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDoneDialog.setConfirmDoneDialog(false)
    }
}
