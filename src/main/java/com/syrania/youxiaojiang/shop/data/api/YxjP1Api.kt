/*
 * Declares Retrofit suspend endpoints for messages, repurchase items, the sales rep and tier
 * prices. Each call runs inside a coroutine, its relative path resolves against the client's base
 * URL, and its response is converted into the named model type.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.MessageListResp
import com.syrania.youxiaojiang.shop.data.model.RepurchaseItem
import com.syrania.youxiaojiang.shop.data.model.SalesRep
import com.syrania.youxiaojiang.shop.data.model.TierPrice
import com.syrania.youxiaojiang.shop.data.model.UnreadCount
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 消息中心 / 复购助手 / 专属销售 / 阶梯价。 */
interface YxjP1Api {

    @GET("api/v2/yxj/p1/messages/unread-count")
    suspend fun unreadCount(): UnreadCount

    /**
     * Retrofit leaves out a query parameter whose value is null, so a call with the defaults sends
     * only page=0&size=20.
     */
    @GET("api/v2/yxj/p1/messages")
    suspend fun messages(
        @Query("type") type: String? = null,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20,
    ): MessageListResp

    /**
     * The id is substituted into the path, so id 42 posts to messages/42/read; the reply is read
     * as an ApiScalar of String.
     */
    @POST("api/v2/yxj/p1/messages/{id}/read")
    suspend fun markRead(@Path("id") id: Long): ApiScalar<String>

    @POST("api/v2/yxj/p1/messages/read-all")
    suspend fun markAllRead(): ApiScalar<Int>

    @GET("api/v2/yxj/p1/repurchase")
    suspend fun repurchase(): List<RepurchaseItem>

    @GET("api/v2/yxj/p1/sales-rep")
    suspend fun salesRep(): SalesRep

    /**
     * The product id fills the path segment, and the response is a list of TierPrice rows for that
     * one product.
     */
    @GET("api/v2/yxj/p1/tier-price/{productId}")
    suspend fun tierPrice(@Path("productId") productId: Long): List<TierPrice>

    /** 联系专属销售。 */
    @POST("api/v2/yxj/p1/sales-rep/contact")
    suspend fun contactSalesRep(@Body body: Map<String, String>): Map<String, Any?>
}
