package com.syrania.youxiaojiang.shop.data.model

/** 分类列表 + FAQ 列表 */
data class AiFaqList(
    val categories: List<String>,
    val faqs: List<AiFaq>
)
