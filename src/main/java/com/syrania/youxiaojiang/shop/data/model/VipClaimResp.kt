/*
 * Immutable result of a VIP claim: coupon name and discount text are required, and every other
 * detail defaults to null.
 */
package com.syrania.youxiaojiang.shop.data.model

data class VipClaimResp(
    val couponName: String,
    val discount: String,
    val expireAt: String? = null,
    val couponId: Long? = null,
    val couponMinAmount: java.math.BigDecimal? = null,
    val couponOffAmount: java.math.BigDecimal? = null,
    val validDays: Int? = null,
    val benefitType: String? = null
)
