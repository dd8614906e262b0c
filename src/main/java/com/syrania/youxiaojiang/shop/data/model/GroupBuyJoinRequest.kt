package com.syrania.youxiaojiang.shop.data.model

/**
 * 参团请求
 */
data class GroupBuyJoinRequest(
    val qty: Int,
    val addressId: Long
)
