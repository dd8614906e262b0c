/*
 * Exposes OrderApi.orderCreateResult as a suspend (String) function value that returns the
 * creation result stored under one idempotency key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.api.OrderApi

internal class CheckoutRetryOrderCreateResultRef(private val receiver: OrderApi) : suspend (String) -> Map<String, Any?> {
    override suspend fun invoke(idempotencyKey: String): Map<String, Any?> = receiver.orderCreateResult(idempotencyKey)
}
