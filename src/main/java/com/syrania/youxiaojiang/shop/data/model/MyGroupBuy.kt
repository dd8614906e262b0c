/*
 * Holds one group buy together with a participant entry and the fields of a linked order.
 */
package com.syrania.youxiaojiang.shop.data.model

/**
 * Every order field is optional: each defaults to null, and orderReady defaults to false.
 */
data class MyGroupBuy(
    val groupBuy: GroupBuy,
    val myParticipant: GroupBuyParticipant,
    val orderId: Long? = null,
    val orderNo: String? = null,
    val orderStatus: String? = null,
    val fulfillmentStatus: String? = null,
    val refundStatus: String? = null,
    val orderReady: Boolean = false
)
