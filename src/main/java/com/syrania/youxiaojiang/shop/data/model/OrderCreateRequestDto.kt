/*
 * Carries the fields for creating an order, including a quote token, its revision and an
 * idempotency key.
 */
package com.syrania.youxiaojiang.shop.data.model

/**
 * Only payMethod has a default ("cod"), and only userCouponId may be null.
 */
data class OrderCreateRequestDto(
    val addressId: Long,
    val userCouponId: Long?,
    val remark: String,
    val deliveryType: String,
    val payMethod: String = "cod",
    val quoteToken: String,
    val quoteRevision: String,
    val idempotencyKey: String
)
