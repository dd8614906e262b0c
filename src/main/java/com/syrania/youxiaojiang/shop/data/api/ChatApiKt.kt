@file:JvmName("ChatApiKt")

package com.syrania.youxiaojiang.shop.data.api

/** 创建客服会话的请求体：按品牌联系商家。 */
fun customerChatSessionRequest(brand: String): Map<String, Any?> =
    mapOf("brand" to brand, "target" to "merchant")

/** 发送文本消息的请求体。 */
fun customerChatSendRequest(
    sessionId: String,
    content: String,
    clientRequestId: String,
): Map<String, Any?> = mapOf(
    "sessionId" to sessionId,
    "content" to content,
    "msgType" to "text",
    "clientRequestId" to clientRequestId,
)
