/*
 * Wraps OrderApi.orderCreateResult as a suspend function value that fetches an order-creation
 * result for one idempotency key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.api.OrderApi

internal class CheckoutOrderCreateResultRef(private val receiver: OrderApi) : suspend (String) -> Map<String, Any?> {
    override suspend fun invoke(idempotencyKey: String): Map<String, Any?> = receiver.orderCreateResult(idempotencyKey)
}
