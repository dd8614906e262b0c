/*
 * Resends a pending order as the retry step that CheckoutSubmissionRecovery passes to
 * reconcileThenRetryOrder.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission

// Switches the UI from recovering to submitting before re-sending the order.
internal class RecoveryOrderCreate(
    private val recoveringSubmission: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val submissionPhase: MutableState<OrderSubmissionPhase>,
) : suspend (PendingOrderSubmission) -> Map<String, Any?> {
    override suspend fun invoke(submission: PendingOrderSubmission): Map<String, Any?> {
        // These flags are set before the network call, so the UI shows submitting while
        // orderCreate suspends; CheckoutSubmissionRecovery's finally block clears submitting
        // afterwards.
        recoveringSubmission.value = false
        submitting.value = true
        submissionPhase.value = OrderSubmissionPhase.SUBMITTING
        // Sends with the submission's stored idempotency key rather than a new one.
        return NetworkModule.orderApi.orderCreate(
            submission.idempotencyKey,
            submission.toRequest(),
        )
    }
}
