/*
 * Holds one line of an order: product, spec, unit, price and quantity.
 */
package com.syrania.youxiaojiang.shop.data.model

/**
 * Price and qty default to zero rather than null.
 */
data class OrderItemDto(
    val id: Long? = null,
    val productId: Long? = null,
    val productTitle: String? = null,
    val productCover: String? = null,
    val specName: String? = null,
    val unit: String? = null,
    val price: Double? = 0.0,
    val qty: Int? = 0
)
