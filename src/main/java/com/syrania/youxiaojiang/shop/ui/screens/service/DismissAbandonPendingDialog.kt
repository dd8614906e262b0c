/*
 * Closes the abandon-local-retries confirmation dialog by clearing its shared visibility flag,
 * leaving pending submission state untouched.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

/** 关闭「放弃本机重试记录」确认弹窗。 */
internal class DismissAbandonPendingDialog(
    private val showAbandonPendingDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAbandonPendingDialog.value = false }
}
