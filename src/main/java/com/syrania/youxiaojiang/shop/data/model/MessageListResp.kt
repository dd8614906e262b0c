/*
 * Holds one page of messages with total and unread counts; by default the list is empty, page is 0
 * and size is 20.
 */
package com.syrania.youxiaojiang.shop.data.model

data class MessageListResp(
    val list: List<YxjMessage> = emptyList(),
    val total: Long = 0, val unreadCount: Long = 0,
    val page: Int = 0, val size: Int = 20,
)
