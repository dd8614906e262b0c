package com.syrania.youxiaojiang.shop.data.model

/**
 * 拼团详情响应
 */
data class GroupBuyDetail(
    val groupBuy: GroupBuy,
    val participants: List<Map<String, Any>>,
    val isJoined: Boolean,
    val myParticipant: GroupBuyParticipant? = null,
    val selectedAddressId: Long? = null,
    val orderReady: Boolean = false,
    val orderId: Long? = null,
    val orderNo: String? = null,
    val orderStatus: String? = null,
    val fulfillmentStatus: String? = null,
    val refundStatus: String? = null
)
