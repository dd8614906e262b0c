/*
 * Pairs a product, kept as an untyped string-keyed map, with optional VIP pricing and coupon
 * details. Money amounts use BigDecimal for exact decimals; every field but the product may be
 * omitted, with both flags defaulting to false.
 */
package com.syrania.youxiaojiang.shop.data.model

data class VipDayProduct(
    val product: Map<String, Any>,
    val vipPrice: java.math.BigDecimal? = null,
    val originalPrice: java.math.BigDecimal? = null,
    val discountPct: Int? = null,
    val savedAmount: java.math.BigDecimal? = null,
    val benefitType: String? = null,
    val couponId: Long? = null,
    val couponName: String? = null,
    val couponMinAmount: java.math.BigDecimal? = null,
    val couponOffAmount: java.math.BigDecimal? = null,
    val validDays: Int? = null,
    val effectiveExpireAt: String? = null,
    val claimedToday: Boolean = false,
    val claimable: Boolean = false,
    val benefitDescription: String? = null
)
