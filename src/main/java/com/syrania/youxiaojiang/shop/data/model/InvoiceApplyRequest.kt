package com.syrania.youxiaojiang.shop.data.model

/**
 * 申领发票请求
 */
data class InvoiceApplyRequest(
    val orderId: String,
    val headerId: String,
    val requestId: String,
    val reason: String? = null
)
