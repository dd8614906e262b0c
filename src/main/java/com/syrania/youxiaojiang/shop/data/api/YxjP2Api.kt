/*
 * Declares Retrofit suspend endpoints for subscriptions, quotes, invoicing, invoice headers and
 * monthly statements. List and detail calls return typed models. Several state-changing calls
 * instead return a loose Map<String, Any?> that the caller must inspect. Subscription and quote
 * creation take untyped maps, so their field names are not checked at compile time. Invoice
 * application and header saving send typed bodies instead.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.BillingCurrent
import com.syrania.youxiaojiang.shop.data.model.BillingStatement
import com.syrania.youxiaojiang.shop.data.model.Invoice
import com.syrania.youxiaojiang.shop.data.model.InvoiceApplyRequest
import com.syrania.youxiaojiang.shop.data.model.InvoiceEligibleOrder
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import com.syrania.youxiaojiang.shop.data.model.Quote
import com.syrania.youxiaojiang.shop.data.model.Subscription
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 批量订阅 / 报价单 / 开票 / 月度对账。 */
interface YxjP2Api {

    // ── 订阅 ──────────────────────────────────────────
    @GET("api/v2/yxj/p2/subscriptions")
    suspend fun subscriptions(): List<Subscription>

    @POST("api/v2/yxj/p2/subscriptions")
    suspend fun createSubscription(@Body body: Map<String, @JvmSuppressWildcards Any?>): Subscription

    /**
     * Pause, resume and cancel differ only in their last path segment. Each one substitutes the id
     * into the path and sends no body.
     */
    @POST("api/v2/yxj/p2/subscriptions/{id}/pause")
    suspend fun pauseSubscription(@Path("id") id: Long): Map<String, Any?>

    @POST("api/v2/yxj/p2/subscriptions/{id}/resume")
    suspend fun resumeSubscription(@Path("id") id: Long): Map<String, Any?>

    @POST("api/v2/yxj/p2/subscriptions/{id}/cancel")
    suspend fun cancelSubscription(@Path("id") id: Long): Map<String, Any?>

    // ── 报价单 ────────────────────────────────────────
    @GET("api/v2/yxj/p2/quotes")
    suspend fun quotes(@Query("status") status: String? = null): List<Quote>

    /**
     * Fetches one quote by its path id. The list call above instead filters by status and omits
     * the query entirely when status is null.
     */
    @GET("api/v2/yxj/p2/quotes/{id}")
    suspend fun quoteDetail(@Path("id") id: Long): Quote

    @POST("api/v2/yxj/p2/quotes")
    suspend fun createQuote(@Body body: Map<String, @JvmSuppressWildcards Any?>): Quote

    // ── 开票 ──────────────────────────────────────────
    @GET("api/v2/yxj/p2/invoice/eligible-orders")
    suspend fun invoiceEligibleOrders(): List<InvoiceEligibleOrder>

    /**
     * The typed InvoiceApplyRequest is serialized as the request body by the client's converter,
     * and the response is read as an Invoice.
     */
    @POST("api/v2/yxj/p2/invoice/apply")
    suspend fun applyInvoice(@Body body: InvoiceApplyRequest): Invoice

    @GET("api/v2/yxj/p2/invoices")
    suspend fun invoices(@Query("status") status: String? = null): List<Invoice>

    // ── 抬头管理 ──────────────────────────────────────
    @GET("api/v2/yxj/p2/invoice/headers")
    suspend fun headers(): List<InvoiceHeader>

    /**
     * The whole header object is sent as the body, and the response is converted back into an
     * InvoiceHeader.
     */
    @POST("api/v2/yxj/p2/invoice/headers")
    suspend fun saveHeader(@Body body: InvoiceHeader): InvoiceHeader

    @DELETE("api/v2/yxj/p2/invoice/headers/{id}")
    suspend fun deleteHeader(@Path("id") id: Long): Map<String, Any?>

    /**
     * Only the id in the path identifies the header; this POST carries no body.
     */
    @POST("api/v2/yxj/p2/invoice/headers/{id}/default")
    suspend fun setDefaultHeader(@Path("id") id: Long): Map<String, Any?>

    // ── 月度对账 ──────────────────────────────────────
    @GET("api/v2/yxj/p2/billing/statements")
    suspend fun statements(@Query("year") year: Int? = null): List<BillingStatement>

    /** 本月账单。 */
    @GET("api/v2/yxj/p2/billing/current")
    suspend fun billingCurrent(): BillingCurrent

    /**
     * The response comes back as a generic map rather than as raw PDF bytes, so the caller must
     * pick out the fields it needs.
     */
    @GET("api/v2/yxj/p2/billing/{id}/pdf")
    suspend fun statementPdf(@Path("id") id: Long): Map<String, Any?>
}
