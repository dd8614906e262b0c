/*
 * Holds one billing period's BigDecimal amounts and order count; dates and status are plain
 * strings, and the due date and PDF link may be null.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class BillingStatement(
    val id:Long,val periodStart:String,val periodEnd:String,
    val totalAmount:BigDecimal,val paidAmount:BigDecimal,val unpaidAmount:BigDecimal,
    val orderCount:Int,val status:String,val dueDate:String?=null,val pdfUrl:String?=null
)
