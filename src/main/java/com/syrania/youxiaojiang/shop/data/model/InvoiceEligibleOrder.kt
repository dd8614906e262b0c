/*
 * Holds one order's invoicing figures: settled revenue, refunded, reserved and invoiceable
 * amounts, plus the tax item code, name and rate.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class InvoiceEligibleOrder(
    val orderId: String, val orderNo: String? = null,
    val settledRevenue: BigDecimal, val refundedAmount: BigDecimal,
    val reservedAmount: BigDecimal, val invoiceableAmount: BigDecimal,
    val taxItemCode: String, val taxItemName: String, val taxRate: BigDecimal,
    val createTime: String? = null,
)
