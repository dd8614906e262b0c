/*
 * Holds one order line's after-sale data: order and item identity, product display details,
 * purchased and available quantities, money amounts as BigDecimal, and the allowed types with a
 * message.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * Every field is nullable with a null default, so any subset may be absent.
 */
data class CustomerAfterSaleItemDto(
    val orderId: Long? = null,
    val orderNo: String? = null,
    val orderStatus: String? = null,
    val orderItemId: Long? = null,
    val productName: String? = null,
    val specName: String? = null,
    val productImage: String? = null,
    val purchasedQuantity: Int? = null,
    val availableQuantity: Int? = null,
    val unitPrice: BigDecimal? = null,
    val remainingRefundAmount: BigDecimal? = null,
    val allowedTypes: List<String>? = null,
    val capabilityMessage: String? = null,
)
