/*
 * Turns checkout submit responses into an OrderSubmissionResolution, and uses a lookup by
 * idempotency key to settle outcomes the submit call leaves unclear. submitOrderWithRecovery
 * submits and then falls back to a lookup, while reconcileThenRetryOrder looks up first. A
 * Confirmed result from a lookup takes priority over an Unknown or Rejected outcome.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import java.util.concurrent.CancellationException

/**
 * Only READY has no text, so a null result means the status line can be hidden.
 */
fun orderSubmissionStatusText(phase: OrderSubmissionPhase): String? = when (phase) {
    OrderSubmissionPhase.READY -> null
    OrderSubmissionPhase.SUBMITTING -> "订单处理中，请勿重复点击"
    OrderSubmissionPhase.CHECKING -> "正在向服务端核对订单结果"
    OrderSubmissionPhase.UNKNOWN -> "提交结果待确认，将沿用原请求号安全核对"
    OrderSubmissionPhase.CONFIRMED_SUCCESS -> "服务端已确认下单成功"
    OrderSubmissionPhase.CONFIRMED_FAILURE -> "服务端已确认本次未下单"
}

fun confirmedOrderResolution(
    response: Map<String, Any?>,
    recovered: Boolean = false
): OrderSubmissionResolution {
    // A response without a usable id becomes Unknown rather than Rejected, so a later lookup can
    // still confirm it.
    val orderId = exactPositiveLongOrNull(response["id"])
        ?: return OrderSubmissionResolution.Unknown("服务端返回的订单号无效，结果仍待确认")
    return OrderSubmissionResolution.Confirmed(orderId, response, recovered)
}

/**
 * The key must be 8 to 96 letters, digits, '.', '_', ':' or '-'. For example, a 7-character key
 * fails before any network call is made.
 */
private fun validOrderRequestKey(value: String): Boolean =
    value.matches(Regex("[A-Za-z0-9._:-]{8,96}"))

suspend fun lookupCommittedOrder(
    idempotencyKey: String,
    lookup: suspend (String) -> Map<String, Any?>
): OrderSubmissionResolution {
    if (!validOrderRequestKey(idempotencyKey)) {
        return OrderSubmissionResolution.Unknown("订单提交标识无效，无法确认服务端结果")
    }
    return try {
        // Setting recovered = true marks a confirmation that came from the lookup, not from the
        // submit response.
        confirmedOrderResolution(lookup(idempotencyKey), recovered = true)
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so that it is never reported as Unknown.
        if (throwable is CancellationException) throw throwable
        OrderSubmissionResolution.Unknown(
            throwable.message?.takeIf { it.isNotBlank() } ?: "服务端结果暂时无法读取"
        )
    }
}

suspend fun submitOrderWithRecovery(
    pending: PendingOrderSubmission,
    submit: suspend (PendingOrderSubmission) -> Map<String, Any?>,
    lookup: suspend (String) -> Map<String, Any?>
): OrderSubmissionResolution {
    if (!validOrderRequestKey(pending.idempotencyKey)) {
        return OrderSubmissionResolution.Unknown("订单提交标识无效，未发送重试请求")
    }
    val firstAttemptResult = try {
        confirmedOrderResolution(submit(pending))
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        // A submit that throws may still have committed, so the lookup runs before the error is
        // classified.
        val lookupResult = lookupCommittedOrder(pending.idempotencyKey, lookup)
        if (lookupResult is OrderSubmissionResolution.Confirmed) return lookupResult
        val message = submissionErrorMessage(throwable)
        return if (submissionFailureIsAmbiguous(throwable, message)) {
            OrderSubmissionResolution.Unknown(message)
        } else {
            OrderSubmissionResolution.Rejected(message)
        }
    }
    if (firstAttemptResult is OrderSubmissionResolution.Confirmed) return firstAttemptResult
    // The submit returned a response without a usable id, so a lookup confirmation replaces that
    // Unknown result.
    val lookupResult = lookupCommittedOrder(pending.idempotencyKey, lookup)
    return if (lookupResult is OrderSubmissionResolution.Confirmed) lookupResult else firstAttemptResult
}

suspend fun reconcileThenRetryOrder(
    pending: PendingOrderSubmission,
    lookup: suspend (String) -> Map<String, Any?>,
    submit: suspend (PendingOrderSubmission) -> Map<String, Any?>
): OrderSubmissionResolution {
    // Looking up first returns an already committed order without sending the request again.
    val existing = lookupCommittedOrder(pending.idempotencyKey, lookup)
    if (existing is OrderSubmissionResolution.Confirmed) {
        return existing
    }
    return submitOrderWithRecovery(pending, submit, lookup)
}
