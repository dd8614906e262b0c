package com.syrania.youxiaojiang.shop.data.model

/** 未读消息数。 */
data class UnreadCount(val count: Long = 0)
