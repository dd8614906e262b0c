/*
 * Declares the Retrofit calls for on-site service orders: listing categories, listing the user's
 * own orders, reading details, creating, confirming the quote, confirming completion and
 * cancelling. Create and completion return a typed ServiceOrderDto, while quote confirmation and
 * cancel return raw maps.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.ServiceAcceptanceRequest
import com.syrania.youxiaojiang.shop.data.model.ServiceCategoryDto
import com.syrania.youxiaojiang.shop.data.model.ServiceDetailResp
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 上门服务订单。create 带 Idempotency-Key。 */
interface ServiceApi {
    @GET("api/v2/services/categories")
    suspend fun categories(): List<ServiceCategoryDto>

    /**
     * A null status is left out of the query, so the default call lists the user's orders of every
     * status.
     */
    @GET("api/v2/services/mine")
    suspend fun mine(@Query("status") status: String? = null): List<ServiceOrderDto>

    @GET("api/v2/services/{id}")
    suspend fun detail(@Path("id") id: Long): ServiceDetailResp

    /**
     * Each create carries an Idempotency-Key header, and the body is a free-form map whose keys
     * the caller must supply.
     */
    @POST("api/v2/services/create")
    suspend fun create(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ServiceOrderDto

    /**
     * Only the path id is sent; the response is an untyped map.
     */
    @POST("api/v2/services/{id}/confirm-quote")
    suspend fun confirmQuote(@Path("id") id: Long): Map<String, Any>

    /** 完工验收。 */
    @POST("api/v2/services/{id}/confirm-done")
    suspend fun confirmDone(@Path("id") id: Long, @Body body: ServiceAcceptanceRequest): ServiceOrderDto

    /**
     * The id is in the path, and extra fields, such as a reason, go in the map body.
     */
    @POST("api/v2/services/{id}/cancel")
    suspend fun cancel(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>
}
