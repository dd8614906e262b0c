package com.syrania.youxiaojiang.shop.data.model

/** 服务单详情 */
data class ServiceDetailResp(
    val order: ServiceOrderDto? = null,
    val items: List<ServiceOrderItemDto>? = null,
)
