package com.syrania.youxiaojiang.shop.data.model

/** 分页通用响应。 */
data class PageResp<T>(
    val items: List<T>? = emptyList(),
    val total: Long? = 0,
    val page: Int? = 1,
    val pageSize: Int? = 20,
    val hasMore: Boolean? = false
)
