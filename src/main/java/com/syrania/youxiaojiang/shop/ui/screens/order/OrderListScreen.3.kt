/*
 * Sorts raw order status strings into four list-filter buckets and decides which customer actions
 * an order shows: confirm receipt, cancel and after-sale. Cancel and after-sale follow the
 * server's capability flags. When either is denied, a combined explanation is built. After a
 * cancel request, the refreshed order and the submit error together decide what result to report.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

internal const val FILTER_UNPAID = "unpaid"

internal const val FILTER_PAID = "paid"

internal const val FILTER_SHIPPED = "shipped"

internal const val FILTER_DONE = "done"

internal const val CUSTOMER_RECEIPT_ACTION_LABEL = "确认收货"

/**
 * Matching is exact and case-sensitive after trimming. A null or unlisted status becomes "other",
 * which matches no filter; " shipped " becomes FILTER_SHIPPED.
 */
fun statusBucket(status: String?): String {
    return when (status?.trim()) {
        "pending", "pending_audit" -> FILTER_UNPAID
        "confirmed", "paid" -> FILTER_PAID
        "shipping", "delivering", "shipped",
        "delivered", "picked_up" -> FILTER_SHIPPED
        "completed", "done" -> FILTER_DONE
        else -> "other"
    }
}

fun canConfirmReceipt(status: String?): Boolean {
    // A null status gives false, and any case of "delivered" gives true.
    return status?.trim().equals("delivered", ignoreCase = true)
}

fun canApplyAfterSale(order: OrderDto): Boolean {
    // A missing flag counts as false.
    return order.canApplyAfterSale == true
}

fun customerReceiptAction(order: OrderDto): CustomerReceiptAction? {
    // Returning null means no receipt button is shown.
    if (!canConfirmReceipt(order.status)) return null
    // Cash on delivery orders wait until the payment has been recorded
    if (isCashOnDeliveryPaymentMethod(order.paymentMethod) && order.paidAt.isNullOrBlank()) {
        return CustomerReceiptAction(
            label = "收款核验中",
            enabled = false
        )
    }
    return CustomerReceiptAction(
        label = CUSTOMER_RECEIPT_ACTION_LABEL,
        enabled = true
    )
}

fun isCashOnDeliveryPaymentMethod(paymentMethod: String?): Boolean {
    // Only the exact code "cod" matches, in any case; otherwise any method containing 货到 counts.
    val normalized = paymentMethod?.trim()?.lowercase().orEmpty()
    return normalized == "cod" || normalized.contains("货到")
}

fun canCancelOrder(order: OrderDto): Boolean {
    return order.canCustomerCancel == true
}

fun customerCancelRefreshOutcome(
    latest: OrderDto?,
    submitError: String?
): CustomerCancelRefreshOutcome {
    // This check runs first, so a cancel that took effect reports success even when the submit
    // call returned an error.
    if (orderActionReachedTarget("cancel", latest?.status)) {
        return CustomerCancelRefreshOutcome(
            canceled = true,
            errorText = "订单已取消"
        )
    }
    // A null refresh leaves the result unknown.
    if (latest == null) {
        return CustomerCancelRefreshOutcome(
            canceled = false,
            errorText = "取消结果未确认，请检查网络后重新读取订单"
        )
    }
    // A blank server reason is treated as absent, so the submit error is used instead.
    val reason = latest.cancelBlockReason?.takeIf { it.isNotBlank() }
    val message = when {
        reason != null -> "取消失败：$reason（订单已刷新）"
        !submitError.isNullOrBlank() -> "取消失败：$submitError（订单已刷新）"
        else -> "订单未取消，已刷新最新状态"
    }
    return CustomerCancelRefreshOutcome(
        canceled = false,
        errorText = message
    )
}

fun customerOrderActionBlockText(order: OrderDto): String? {
    val bucket = statusBucket(order.status)
    // The fallback text applies only when the server sent no reason.
    val cancelBlock = if (bucket in setOf(FILTER_UNPAID, FILTER_PAID) && !canCancelOrder(order)) {
        order.cancelBlockReason ?: "服务端未返回取消能力，请刷新后重试"
    } else {
        null
    }
    val afterSaleBlock = if (bucket in setOf(FILTER_PAID, FILTER_SHIPPED, FILTER_DONE) && !canApplyAfterSale(order)) {
        order.afterSaleBlockReason ?: "服务端未返回售后能力，请刷新后重试"
    } else {
        null
    }
    // A paid order that lacks both flags and has no reasons gets both parts joined by "；". When
    // neither part applies, the empty string becomes null.
    return listOfNotNull(
        cancelBlock?.let { "取消：$it" },
        afterSaleBlock?.let { "售后：$it" }
    )
        .joinToString("；")
        .ifBlank { null }
}
