package com.syrania.youxiaojiang.shop.data.model

/**
 * 周期采购计划. status is active, paused, done or cancelled; weekday is set for weekly plans.
 */
data class Subscription(
    val id: Long,
    val productId: Long,
    val productName: String? = null,
    val qty: Int,
    val frequencyDays: Int,
    val weekday: Int? = null,
    val nextDate: String? = null,
    val lastDate: String? = null,
    val totalDelivered: Int = 0,
    val status: String,
    val note: String? = null
)
