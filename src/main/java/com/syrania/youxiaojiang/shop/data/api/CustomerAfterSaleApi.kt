/*
 * Retrofit endpoints for customer after-sale requests: apply for a refund, list and fetch requests
 * by id, look up an order item, and record the return shipment.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleItemDto
import com.syrania.youxiaojiang.shop.data.model.CustomerShipBackBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** 顾客售后（C 端 API）。 */
interface CustomerAfterSaleApi {
    /**
     * The caller supplies the Idempotency-Key header value for each apply call.
     */
    @POST("api/v2/refunds/customer/apply")
    suspend fun apply(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: CustomerAfterSaleApplyBody,
    ): CustomerAfterSaleDto

    @GET("api/v2/refunds/customer")
    suspend fun list(): List<CustomerAfterSaleDto>

    @GET("api/v2/refunds/customer/{id}")
    suspend fun detail(@Path("id") id: Long): CustomerAfterSaleDto

    /**
     * Looks up an order item by its own item id, which differs from the after-sale id used by
     * detail and shipBack.
     */
    @GET("api/v2/refunds/customer/order-items/{itemId}")
    suspend fun orderItem(@Path("itemId") itemId: Long): CustomerAfterSaleItemDto

    @POST("api/v2/refunds/customer/{id}/ship-back")
    suspend fun shipBack(
        @Path("id") id: Long,
        @Body body: CustomerShipBackBody,
    ): CustomerAfterSaleDto
}
