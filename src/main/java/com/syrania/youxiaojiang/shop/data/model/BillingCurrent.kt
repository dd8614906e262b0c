package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/** 当期账单概览 */
data class BillingCurrent(
    val periodStart: String,
    val periodEnd: String,
    val totalAmount: BigDecimal,
    val orderCount: Int,
    val paidAmount: BigDecimal,
    val unpaidAmount: BigDecimal,
    val monthlyCreditLimit: BigDecimal
)
