/*
 * Runs one order submission as a suspend call. It sends the create request through the recovery
 * path, then passes the result, the submission and the screen's Compose states, store, user id and
 * navigation to the resolution step. submit never sets the submitting flag or acquires the gate
 * itself. It only resets the flag and releases the gate in finally, whether the calls succeed or
 * throw.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingOrderSubmissionStore

/** Encapsulates the mutable side effects of submission outside the screen composable. */
internal class OrderSubmitter(
    private val submission: PendingOrderSubmission,
    private val submissionGate: OrderSubmissionSingleFlight,
    private val pendingStore: PendingOrderSubmissionStore,
    private val currentUserId: Long,
    private val context: Context,
    private val submissionPhase: MutableState<OrderSubmissionPhase>,
    private val pendingSubmission: MutableState<PendingOrderSubmission?>,
    private val completedOrderRoute: MutableState<String?>,
    private val navController: NavController,
    private val quoteReload: MutableIntState,
    private val submitting: MutableState<Boolean>
) {
    /**
     * Suspends until both the create call and the resolution step return. If either throws, the
     * exception propagates after the finally block has run.
     */
    suspend fun submit() {
        try {
            // The create call and the result lookup share the submission's idempotency key.
            val result = submitOrderWithRecovery(
                submission,
                SendOrderCreate(),
                CheckoutOrderCreateResultRef(NetworkModule.orderApi)
            )
            // Reached only when submitOrderWithRecovery returns normally. It receives the same
            // submission that was sent.
            applySubmissionResolution(
                pendingStore,
                currentUserId,
                context,
                submissionPhase,
                pendingSubmission,
                completedOrderRoute,
                navController,
                quoteReload,
                submission,
                result
            )
        } finally {
            // The submit button and the single-flight gate are freed whatever the outcome.
            submitting.value = false
            submissionGate.release()
        }
    }
}
