/*
 * Runs a cancel or confirm-receipt request for one order, shows a toast with the outcome, and then
 * reloads the order list. If a request fails with anything other than coroutine cancellation, the
 * order is read again to check whether the action took effect anyway. Cancellation is always
 * rethrown so the caller's coroutine scope stops.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.OrderDto

import java.util.concurrent.CancellationException

private suspend fun orderActionRequest(
    action: String,
    orderId: Long,
    ctx: Context,
    actionOrderIds: SnapshotStateList<Long>,
    requestVersion: OrderListRequestVersion,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    orders: MutableState<List<OrderDto>>
) {
    try {
        when (action) {
            "cancel" -> {
                // The cancel error is kept rather than thrown, so the order detail is still
                // fetched and judged together with the error message.
                val cancelError = try {
                    NetworkModule.orderApi.orderCancel(orderId, mapOf("reason" to "用户取消"))
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e
                }
                // If the detail fetch fails, null is passed to the outcome check.
                val cancelledOrder = try {
                    ApiMappers.orderItem(NetworkModule.orderApi.orderDetail(orderId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                val verify = customerCancelRefreshOutcome(cancelledOrder, cancelError?.message)
                // Outcomes that are not confirmed get the long toast duration.
                Toast.makeText(
                    ctx,
                    verify.message,
                    if (verify.confirmed) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                ).show()
            }
            "confirm" -> {
                val confirmedOrder = ApiMappers.orderItem(NetworkModule.orderApi.orderConfirm(orderId))
                // If the status in the response does not reach the confirm target, this throws,
                // and the re-read check below handles it.
                check(orderActionReachedTarget("confirm", confirmedOrder.status)) { "收货响应未返回已完成状态" }
                Toast.makeText(ctx, "确认收货", Toast.LENGTH_SHORT).show()
            }
            else -> error("不支持的订单操作：$action")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Re-read the order to see whether the action took effect despite the error
        val verifiedStatus = runCatching { ApiMappers.orderItem(NetworkModule.orderApi.orderDetail(orderId)) }
            .getOrNull()
            ?.status
        // If the re-read status shows the target state, success is reported in spite of the
        // earlier error.
        if (orderActionReachedTarget(action, verifiedStatus)) {
            val message = if (action == "cancel") "已核对：订单已取消" else "已核对：确认收货成功"
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "操作结果未确认：${e.message}，已重新核对订单", Toast.LENGTH_LONG).show()
        }
    } finally {
        // Running this in finally clears the in-progress mark even when an exception or
        // cancellation escapes.
        actionOrderIds.remove(orderId)
    }
    // The reload runs only after a normal exit or a handled exception, so rethrown cancellation
    // skips it.
    reloadOrders(requestVersion, loading, loadFailed, orders)
}
