/*
 * Runs one recovery pass for a stored pending submission, packaged as a suspend function taking a
 * scope. reconcileThenRetryOrder gets a result lookup (CheckoutRecoveryOrderCreateResultRef) and a
 * resend step (RecoveryOrderCreate), which moves the UI from recovering to submitting before it
 * sends. applySubmissionResolution then applies the outcome through the pending store, navigation,
 * route and quote-reload state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingOrderSubmissionStore

import kotlinx.coroutines.CoroutineScope

// Reconciles an unresolved submission (retrying creation if needed), applies the outcome,
// and always clears the busy flags and releases the submission gate.
internal class CheckoutSubmissionRecovery(
    private val unresolved: PendingOrderSubmission,
    private val submissionGate: OrderSubmissionSingleFlight,
    private val recoveringSubmission: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val submissionPhase: MutableState<OrderSubmissionPhase>,
    private val pendingStore: PendingOrderSubmissionStore,
    private val currentUserId: Long,
    private val ctx: Context,
    private val pendingSubmission: MutableState<PendingOrderSubmission?>,
    private val completedOrderRoute: MutableState<String?>,
    private val nav: NavController,
    private val quoteReload: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If this throws, applySubmissionResolution is skipped, but the finally block still
            // runs.
            val resolution = reconcileThenRetryOrder(
                unresolved,
                CheckoutRecoveryOrderCreateResultRef(NetworkModule.orderApi),
                RecoveryOrderCreate(recoveringSubmission, submitting, submissionPhase),
            )
            applySubmissionResolution(
                pendingStore,
                currentUserId,
                ctx,
                submissionPhase,
                pendingSubmission,
                completedOrderRoute,
                nav,
                quoteReload,
                unresolved,
                resolution,
            )
        } finally {
            // Both flags are reset even when RecoveryOrderCreate has already cleared
            // recoveringSubmission, so neither stays true after an exception or cancellation.
            recoveringSubmission.value = false
            submitting.value = false
            // The gate is released last, after both flags are cleared, so whatever runs next under
            // the gate starts from idle flags.
            submissionGate.release()
        }
    }
}
