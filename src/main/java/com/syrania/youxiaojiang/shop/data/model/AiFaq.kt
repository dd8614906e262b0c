package com.syrania.youxiaojiang.shop.data.model

/** AI 客服 FAQ */
data class AiFaq(
    val id: Long,
    val category: String,
    val question: String,
    val answer: String,
    val keywords: String?,
    val hitCount: Int?,
    val sortOrder: Int?
)
