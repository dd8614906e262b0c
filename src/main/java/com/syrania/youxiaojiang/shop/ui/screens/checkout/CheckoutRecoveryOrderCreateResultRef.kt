/*
 * Wraps OrderApi.orderCreateResult as a suspend function value; CheckoutSubmissionRecovery hands
 * it to reconcileThenRetryOrder to look up a submission's result by idempotency key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.api.OrderApi

internal class CheckoutRecoveryOrderCreateResultRef(private val receiver: OrderApi) : suspend (String) -> Map<String, Any?> {
    override suspend fun invoke(idempotencyKey: String): Map<String, Any?> = receiver.orderCreateResult(idempotencyKey)
}
