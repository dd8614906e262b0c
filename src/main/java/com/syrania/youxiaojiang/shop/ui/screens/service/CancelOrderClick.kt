/*
 * Serves as the click handler for cancelling a service order: it checks the typed reason, closes
 * the dialog, marks the screen busy, then sends the cancel request in the given coroutine scope.
 * Whatever the outcome, it clears busy, shows a toast and reloads the order through the shared
 * state holders it was built with.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 取消订单的点击处理：取消原因至少两个字符。
 */
internal class CancelOrderClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val cancelReason: MutableState<String>,
    private val cancelDialog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val id: Long,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The length is checked after trimming, so "  a " counts as one character and is refused,
        // while "ab" passes.
        val reason = cancelReason.cancelReasonValue().trim()
        if (reason.length < 2) {
            Toast.makeText(ctx, "请填写取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog is closed and busy is set before the launch, so the UI changes at once rather
        // than after the network call.
        cancelDialog.setCancelDialog(false)
        busy.setBusy(true)
        scope.launch {
            val r = runCatching {
                NetworkModule.serviceApi.cancel(id, mapOf("reason" to reason))
            }
            busy.setBusy(false)
            if (r.isSuccess) {
                Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, r.exceptionOrNull().serviceErrorText(), Toast.LENGTH_LONG).show()
            }
            // 无论成功与否都重新加载订单详情
            reloadOrder(id, order, requestToken, loading, loadError, notFound, refreshError, showLoading = false)
        }
    }
}
