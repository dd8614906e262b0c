/*
 * Cancel and confirm-receipt as the order tab and the detail run them. Each submits through
 * orderApi and then re-reads the order through preflightOrderApi, because only the server's
 * latest status tells whether the action took effect.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.OrderApi
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import java.util.concurrent.CancellationException

/** "cancel" is reached at cancelled/canceled, "confirm" at completed/done; the status is trimmed. */
internal fun orderActionReachedTarget(action: String, status: String?): Boolean = when (action) {
    "cancel" -> status?.trim() in setOf("cancelled", "canceled")
    "confirm" -> status?.trim() in setOf("completed", "done")
    else -> false
}

/** Null when the re-read order is cancelled, else the text to show; an order the server marked
 * not cancellable is not sent. */
internal suspend fun submitCustomerCancelAction(
    orderApi: OrderApi,
    preflightOrderApi: OrderApi,
    orderId: Long,
    order: OrderDto,
): String? {
    if (!canCancelOrder(order)) return "取消失败：${order.cancelBlockReason ?: "该订单当前不可取消"}"
    var callFailure: Throwable? = null
    try {
        orderApi.orderCancel(orderId, mapOf("reason" to "用户取消"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        callFailure = e
    }
    val latest = try {
        ApiMappers.orderItem(preflightOrderApi.orderDetail(orderId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
    val outcome = customerCancelRefreshOutcome(latest, callFailure?.message)
    return if (outcome.confirmed) null else outcome.message
}

/** The outcomes that re-read the order say so ("已刷新"); the list then shows that state. */
internal fun requiresFreshCancelReload(error: String): Boolean = error.contains("已刷新")

/**
 * True once the server reports the order completed, either in the confirm reply or on the re-read
 * after a failed or unclear reply. An order whose receipt cannot be submitted yet is not sent.
 */
internal suspend fun performCustomerConfirmReceiptAction(
    orderApi: OrderApi,
    preflightOrderApi: OrderApi,
    orderId: Long,
    order: OrderDto,
): Boolean {
    if (customerReceiptAction(order)?.canSubmit != true) return false
    val replied = try {
        ApiMappers.orderItem(orderApi.orderConfirm(orderId)).status
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
    if (orderActionReachedTarget("confirm", replied)) return true
    val latest = try {
        ApiMappers.orderItem(preflightOrderApi.orderDetail(orderId)).status
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
    return orderActionReachedTarget("confirm", latest)
}

internal fun isDormitoryDeliveryMode(mode: String?): Boolean = mode?.trim().equals("dormitory", ignoreCase = true)
