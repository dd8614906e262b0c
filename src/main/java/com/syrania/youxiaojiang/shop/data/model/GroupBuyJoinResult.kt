package com.syrania.youxiaojiang.shop.data.model

/**
 * 参团响应
 */
data class GroupBuyJoinResult(
    val participant: GroupBuyParticipant,
    val groupStatus: String,
    val orderId: Long? = null,
    val orderReady: Boolean = false
)
