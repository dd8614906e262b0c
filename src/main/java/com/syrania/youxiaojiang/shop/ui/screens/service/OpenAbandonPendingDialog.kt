/*
 * Shows the abandon-local-retries confirmation dialog by setting its shared visibility flag to
 * true.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

/** 打开「放弃本机重试记录」确认弹窗。 */
internal class OpenAbandonPendingDialog(
    private val showAbandonPendingDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAbandonPendingDialog.value = true }
}
