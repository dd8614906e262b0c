package com.syrania.youxiaojiang.shop.ui.screens.checkout

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.data.store.PendingOrderSubmissionStore
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.util.Tracker

/**
 * Applies a settled or unsettled outcome to the checkout state. Only Unknown keeps the stored
 * submission, so the same idempotency key is reused when the result is checked again.
 */
internal fun applySubmissionResolution(
    pendingStore: PendingOrderSubmissionStore,
    currentUserId: Long,
    context: Context,
    submissionPhase: MutableState<OrderSubmissionPhase>,
    pendingSubmission: MutableState<PendingOrderSubmission?>,
    completedOrderRoute: MutableState<String?>,
    nav: NavController,
    quoteReload: MutableIntState,
    submission: PendingOrderSubmission,
    resolution: OrderSubmissionResolution
) {
    when (resolution) {
        is OrderSubmissionResolution.Confirmed -> {
            pendingStore.clearIfMatches(currentUserId, submission.idempotencyKey)
            pendingSubmission.value = null
            submissionPhase.value = OrderSubmissionPhase.CONFIRMED_SUCCESS
            // The ordered lines have left the cart on the server; the badge follows it.
            CartBadge.refresh()
            Tracker.placeOrder(resolution.orderId)
            val route = Routes.paySuccess(resolution.orderId)
            completedOrderRoute.value = route
            nav.navigate(route, FinishOrderOptions)
        }
        is OrderSubmissionResolution.Rejected -> {
            pendingStore.clearIfMatches(currentUserId, submission.idempotencyKey)
            pendingSubmission.value = null
            submissionPhase.value = OrderSubmissionPhase.CONFIRMED_FAILURE
            Toast.makeText(context, resolution.message, Toast.LENGTH_SHORT).show()
            // A fresh quote (and quote token) is needed before the next attempt.
            quoteReload.intValue++
        }
        is OrderSubmissionResolution.Unknown -> {
            pendingSubmission.value = submission
            submissionPhase.value = OrderSubmissionPhase.UNKNOWN
            Toast.makeText(context, resolution.message, Toast.LENGTH_SHORT).show()
        }
    }
}
