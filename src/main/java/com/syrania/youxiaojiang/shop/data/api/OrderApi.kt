/*
 * Declares the Retrofit endpoints for cart, addresses, checkout, orders, reviews, driver ratings,
 * refunds, membership and coupons as suspend calls under the api/v2 base path. Most calls send and
 * return untyped maps, so callers choose the body keys and read the response fields themselves.
 * Only addresses and the checkout quote and create requests use typed models. Order creation sends
 * an Idempotency-Key header, and orderCreateResult takes a key of its own as a query parameter.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.CartSelectionRequest
import com.syrania.youxiaojiang.shop.data.model.CheckoutQuoteDto
import com.syrania.youxiaojiang.shop.data.model.CheckoutQuoteRequestDto
import com.syrania.youxiaojiang.shop.data.model.OrderCreateRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 订单/购物车/地址/会员/优惠券 */
interface OrderApi {

    // -------- 购物车 --------
    @POST("api/v2/cart/add")
    suspend fun cartAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    /**
     * The cart comes back as a raw map, so its layout is checked by whoever reads it, not here.
     */
    @GET("api/v2/cart")
    suspend fun cartList(): Map<String, Any>

    /**
     * This is the only cart call with a typed body. The add, update and delete calls take
     * free-form maps whose keys the caller must match to the server.
     */
    @POST("api/v2/cart/selection")
    suspend fun cartSelection(@Body body: CartSelectionRequest): Map<String, Any>

    @POST("api/v2/cart/update")
    suspend fun cartUpdate(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    /**
     * Removal is a POST to a delete path with the items in the body, not an HTTP DELETE.
     */
    @POST("api/v2/cart/delete")
    suspend fun cartRemove(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    // -------- 地址 --------
    @GET("api/v2/addresses")
    suspend fun addressList(): List<AddressDto>

    /**
     * Saving posts to the same path that addressList reads, and the server's stored AddressDto is
     * returned.
     */
    @POST("api/v2/addresses")
    suspend fun addressSave(@Body body: Map<String, @JvmSuppressWildcards Any?>): AddressDto

    /**
     * The id is placed in the path, so this call sends no body.
     */
    @DELETE("api/v2/addresses/{id}")
    suspend fun addressRemove(@Path("id") id: Long): Map<String, Any>

    // -------- 结算 / 下单 --------
    @POST("api/v2/orders/quote")
    suspend fun checkoutQuote(@Body body: CheckoutQuoteRequestDto): CheckoutQuoteDto

    /**
     * The key goes in a header here but in the idempotencyKey query parameter of
     * orderCreateResult. A caller pairing the two calls must pass the same string to both.
     */
    @POST("api/v2/orders/create")
    suspend fun orderCreate(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: OrderCreateRequestDto,
    ): Map<String, Any>

    /** 该接口 query 参数名是 idempotencyKey（驼峰）。 */
    @GET("api/v2/orders/create/result")
    suspend fun orderCreateResult(@Query("idempotencyKey") idempotencyKey: String): Map<String, Any>

    // -------- 订单 --------
    @GET("api/v2/orders")
    suspend fun orderList(@Query("status") status: String? = null): List<Map<String, Any>>

    @GET("api/v2/orders/{id}")
    suspend fun orderDetail(@Path("id") id: Long): Map<String, Any>

    /**
     * The trace is looked up by order id in the path, not by a tracking number.
     */
    @GET("api/v2/logistics/trace/{orderId}")
    suspend fun logisticsTrace(@Path("orderId") orderId: Long): Map<String, Any>

    @GET("api/v2/orders/{id}/timeline")
    suspend fun orderTimeline(@Path("id") id: Long): List<Map<String, Any>>

    /**
     * The order id goes in the path, while any extra fields, such as a reason, go in the free-form
     * body.
     */
    @POST("api/v2/orders/{id}/cancel")
    suspend fun orderCancel(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Map<String, Any>

    @POST("api/v2/orders/{id}/confirm")
    suspend fun orderConfirm(@Path("id") id: Long): Map<String, Any>

    // -------- 商品评价 --------
    @GET("api/v2/wxmall/products/{id}/reviews")
    suspend fun productReviews(@Path("id") productId: Long): List<Map<String, Any>>

    /**
     * This path takes an order id, whereas productReviews above takes a product id, even though
     * both path variables are named id.
     */
    @GET("api/v2/wxmall/orders/{id}/review")
    suspend fun productReviewStatus(@Path("id") orderId: Long): Map<String, Any>

    @POST("api/v2/wxmall/reviews")
    suspend fun submitProductReview(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    // -------- 司机评价 --------
    @POST("api/v2/yxj/driver-rating/submit")
    suspend fun submitDriverRating(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    /**
     * Rating status is keyed by order id, matching the submit call's body, which the caller
     * builds.
     */
    @GET("api/v2/yxj/driver-rating/order/{orderId}")
    suspend fun driverRatingStatus(@Path("orderId") orderId: Long): Map<String, Any>

    // -------- 售后 --------
    @POST("api/v2/refunds/apply")
    suspend fun aftersaleApply(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>

    @GET("api/v2/refunds")
    suspend fun aftersaleList(): List<Map<String, Any>>

    // -------- 会员 / 优惠券 --------
    @GET("api/v2/member/my")
    suspend fun myMembership(): Map<String, Any>

    /**
     * Coupons come back as a list of raw maps with no typed model.
     */
    @GET("api/v2/coupons/mine-detail")
    suspend fun myCoupons(): List<Map<String, Any>>
}
