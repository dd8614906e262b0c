/*
 * Holds the inputs for a checkout quote; address and coupon may be null, and payMethod is "cod"
 * when the caller omits it.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CheckoutQuoteRequestDto(
    val addressId: Long?,
    val userCouponId: Long?,
    val deliveryType: String,
    val payMethod: String = "cod",
)
