package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * 发票信息
 */
data class Invoice(
    val id: String,
    val orderId: String? = null,
    val headerId: String? = null,
    val requestId: String? = null,
    val orderNo: String? = null,
    val headerTitle: String? = null,
    val taxItemCode: String? = null,
    val taxItemName: String? = null,
    val netAmount: BigDecimal? = null,
    val grossAmount: BigDecimal,
    val taxAmount: BigDecimal? = null,
    val taxRate: BigDecimal? = null,
    val status: String,
    val invoiceNo: String? = null,
    val invoiceFileUrl: String? = null,
    val redInvoiceNo: String? = null,
    val applyReason: String? = null,
    val rejectReason: String? = null,
    val issuedAt: String? = null,
    val createTime: String? = null
)
