package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * 结算报价 DTO
 */
data class CheckoutQuoteDto(
    val quoteToken: String,
    val revision: String,
    val expiresAt: String,
    val items: List<CheckoutQuoteItemDto>,
    val goodsAmount: BigDecimal,
    val freightAmount: BigDecimal,
    val discountAmount: BigDecimal,
    val totalAmount: BigDecimal,
    val userCouponId: Long?,
    val couponName: String?,
    val payMethod: String,
    val deliveryType: String,
    // 促销活动
    val promotionId: Long? = null,
    val promotionName: String? = null,
    val promotionAmount: BigDecimal = BigDecimal.ZERO
)
