/*
 * Confirms receipt of one order through the order API and writes the outcome into the Compose
 * state holders passed in by the caller. On success it publishes the returned order at once, then
 * reloads the order together with its rating, review and trace state through loadOrder. On failure
 * it re-reads the order detail to find out whether the confirmation still took effect. The
 * confirming flag is cleared after either branch finishes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import java.util.concurrent.CancellationException

internal suspend fun confirmReceiptFlow(
    orderId: Long,
    ctx: Context,
    order: MutableState<OrderDto?>,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    driverRatingFailed: MutableState<Boolean>,
    ratable: MutableState<Boolean?>,
    rated: MutableState<Boolean>,
    ratedStars: MutableState<Int>,
    driverRatingLoaded: MutableState<Boolean>,
    productReviewFailed: MutableState<Boolean>,
    productReviewed: MutableState<Boolean?>,
    productReviewLoaded: MutableState<Boolean>,
    traceLoading: MutableState<Boolean>,
    traceFailed: MutableState<Boolean>,
    traceItems: MutableState<List<OrderTraceUi>>,
    confirming: MutableState<Boolean>
) {
    runCatching {
        val confirmed = ApiMappers.orderItem(NetworkModule.orderApi.orderConfirm(orderId))
        // check throws inside runCatching, so a response whose status has not reached the confirm
        // target goes down the same onFailure path as a failed request.
        check(orderActionReachedTarget("confirm", confirmed.status)) { "收货响应未返回已完成状态" }
        confirmed
    }
        .onSuccess {
            order.value = it
            // order.value already holds the confirm response, so the screen updates before
            // loadOrder's fresh fetch finishes.
            Toast.makeText(ctx, "确认收货成功", Toast.LENGTH_SHORT).show(); loadOrder(loading, loadFailed, orderId, order, driverRatingFailed, ratable, rated, ratedStars, driverRatingLoaded, productReviewFailed, productReviewed, productReviewLoaded, traceLoading, traceFailed, traceItems)
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            // The confirm call failed or did not report completion; re-read the order to see whether it went through.
            val latest = runCatching { ApiMappers.orderItem(NetworkModule.orderApi.orderDetail(orderId)) }.getOrNull()
            // latest is null, and its status therefore null, when the detail re-read itself
            // failed.
            if (orderActionReachedTarget("confirm", latest?.status)) {
                order.value = latest
                Toast.makeText(ctx, "已核对：确认收货成功", Toast.LENGTH_SHORT).show()
                // Only rating and review status are refreshed here, because order.value has just
                // been set from the re-read detail.
                loadRatingStatus(driverRatingFailed, orderId, ratable, rated, ratedStars, driverRatingLoaded)
                loadProductReviewStatus(productReviewFailed, orderId, productReviewed, productReviewLoaded)
            } else {
                Toast.makeText(ctx, "确认收货结果未确认：${error.message}，已重新核对订单", Toast.LENGTH_LONG).show()
                // A failed re-read leaves the previously shown order in place rather than clearing
                // it.
                if (latest != null) {
                    order.value = latest
                }
            }
        }
    confirming.value = false
}
