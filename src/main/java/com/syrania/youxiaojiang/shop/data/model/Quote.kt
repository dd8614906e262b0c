package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/** 询价 VO。*/
data class Quote(
    val id: Long,
    val productId: Long? = null,
    val productName: String? = null,
    val qty: Int,
    val expectedPrice: BigDecimal? = null,
    val totalBudget: BigDecimal? = null,
    val needDate: String? = null,
    val note: String? = null,
    val status: String,
    val replyPrice: BigDecimal? = null,
    val replyTotal: BigDecimal? = null,
    val replyNote: String? = null,
    val replyAt: String? = null,
    val createTime: String? = null
)
