/*
 * Hides the cancel dialog by setting its flag to false, leaving the typed reason untouched.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

/**
 * 关闭取消订单对话框。
 */
internal class CloseCancelDialog(
    private val cancelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cancelDialog.setCancelDialog(false)
    }
}
