/*
 * Runs one cancel or confirm request for an order, shows the outcome in a toast, then reloads the
 * order list. Cancel fetches the latest order even when the cancel call fails, and lets
 * customerCancelRefreshOutcome choose the message. Any non-cancellation exception from a branch
 * goes to reconcile, which rechecks the order's status.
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

/**
 * 执行确认收货/取消订单，失败时重新核对订单状态，完成后刷新列表。
 */
internal suspend fun orderActionJob(
    action: String,
    orderId: Long,
    ctx: Context,
    actionOrderIds: SnapshotStateList<Long>,
    requestVersion: OrderListRequestVersion,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    orders: MutableState<List<OrderDto>>
) {
    // Rechecks the order after an error; a failed detail fetch is swallowed, so the toast choice
    // rests on orderActionReachedTarget alone.
    suspend fun reconcile(e: Exception) {
        val dto = runCatching {
            ApiMappers.orderItem(NetworkModule.orderApi.orderDetail(orderId))
        }.getOrNull()
        if (orderActionReachedTarget(action, dto?.status)) {
            val label = if (action == "cancel") "已核对：订单已取消" else "已核对：确认收货成功"
            Toast.makeText(ctx, label, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(
                ctx,
                "操作结果未确认：${e.message}，已重新核对订单",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    try {
        when (action) {
            "cancel" -> {
                // 取消请求失败时仍以最新订单状态判断结果
                var callFailure: Throwable? = null
                try {
                    NetworkModule.orderApi.orderCancel(orderId, mapOf("reason" to "用户取消"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    callFailure = e
                }
                val latest = try {
                    ApiMappers.orderItem(NetworkModule.orderApi.orderDetail(orderId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                // latest is null when the detail fetch failed, and callFailure's message is null
                // when the cancel call succeeded.
                val outcome = customerCancelRefreshOutcome(latest, callFailure?.message)
                Toast.makeText(
                    ctx,
                    outcome.message,
                    if (outcome.confirmed) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                ).show()
            }
            "confirm" -> {
                val response = NetworkModule.orderApi.orderConfirm(orderId)
                // A confirm response without a target status throws IllegalStateException, which
                // the outer catch routes to reconcile.
                check(
                    orderActionReachedTarget(
                        action,
                        ApiMappers.orderItem(response).status
                    )
                ) { "收货响应未返回已完成状态" }
                Toast.makeText(ctx, "确认收货", Toast.LENGTH_SHORT).show()
            }
            else -> error("不支持的订单操作：$action")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        reconcile(e)
    } finally {
        // Runs on success, failure and cancellation, so the id is released on every path.
        actionOrderIds.remove(orderId)
    }
    // Skipped when cancellation propagates; otherwise runs after both success and a reconciled
    // failure.
    reloadOrders(requestVersion, loading, loadFailed, orders)
}
