/*
 * Retrofit endpoints for customer service sessions, messages and AI answers, plus helpers that
 * build the session and send bodies. csSession creates a session whose sessionId is then passed to
 * csMessages and csSend.
 */
package com.syrania.youxiaojiang.shop.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 智能客服 / 人工会话。 */
interface ChatApi {
    @GET("api/v2/chat/messages")
    suspend fun csMessages(@Query("sessionId") sessionId: String): List<Map<String, Any>>

    @POST("api/v2/chat/session")
    suspend fun csSession(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    @POST("api/v2/chat/send")
    suspend fun csSend(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    /** AI 智能问答。 */
    @POST("api/v2/ai/chat")
    suspend fun aiAsk(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>
}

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
