package com.syrania.youxiaojiang.shop.data.model

/** POST /api/v2/yxj/p3/ai-cs/chat 的响应。 */
data class AiChatResp(
    val matched: Boolean,
    val question: String,
    val answer: String,
    val faqId: Long?,
    val confidence: Int,
)
