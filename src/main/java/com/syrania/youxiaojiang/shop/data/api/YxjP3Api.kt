/*
 * Declares Retrofit suspend endpoints for group buys, referrals, member-day products and AI
 * customer service. Group-buy calls run from the list, to detail by id, to joining with a typed
 * request body. Referral redemption and AI chat post simple string maps. Member-day coupons are
 * claimed one product id at a time. Null query values are dropped by Retrofit, so default calls
 * send no filter.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.AiChatResp
import com.syrania.youxiaojiang.shop.data.model.AiFaqList
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import com.syrania.youxiaojiang.shop.data.model.GroupBuyJoinRequest
import com.syrania.youxiaojiang.shop.data.model.GroupBuyJoinResult
import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy
import com.syrania.youxiaojiang.shop.data.model.Referral
import com.syrania.youxiaojiang.shop.data.model.ReferralCode
import com.syrania.youxiaojiang.shop.data.model.ReferralStats
import com.syrania.youxiaojiang.shop.data.model.VipClaimResp
import com.syrania.youxiaojiang.shop.data.model.VipDayProduct
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 拼团 / 邀请 / 会员日 / AI 客服。
 *
 * 端点前缀 api/v2/yxj/p3/。
 */
interface YxjP3Api {

    // ── 拼团 ────────────────────────────────────────
    /** 拼团列表。 */
    @GET("api/v2/yxj/p3/groupbuy")
    suspend fun groupbuys(): List<GroupBuy>

    /**
     * Uses a separate path from the general list and returns MyGroupBuy items rather than
     * GroupBuy.
     */
    @GET("api/v2/yxj/p3/groupbuy/my")
    suspend fun myGroupbuys(): List<MyGroupBuy>

    @GET("api/v2/yxj/p3/groupbuy/{id}")
    suspend fun groupbuyDetail(@Path("id") id: Long): GroupBuyDetail

    /**
     * The id travels in the path and the join details in the body, so id 7 posts to
     * groupbuy/7/join.
     */
    @POST("api/v2/yxj/p3/groupbuy/{id}/join")
    suspend fun joinGroupbuy(@Path("id") id: Long, @Body body: GroupBuyJoinRequest): GroupBuyJoinResult

    // ── 邀请 ────────────────────────────────────────
    @GET("api/v2/yxj/p3/referral/my-code")
    suspend fun myReferralCode(): ReferralCode

    @GET("api/v2/yxj/p3/referral/history")
    suspend fun referralHistory(): List<Referral>

    @GET("api/v2/yxj/p3/referral/stats")
    suspend fun referralStats(): ReferralStats

    /** 邀请码绑定。 */
    @POST("api/v2/yxj/p3/referral/redeem-code")
    suspend fun redeemCode(@Body body: Map<String, String>): Map<String, Any?>

    // ── 会员日 ──────────────────────────────────────
    @GET("api/v2/yxj/p3/vip-day")
    suspend fun vipDayProducts(): List<VipDayProduct>

    /**
     * The product id, not a coupon id, fills the path, and the result is read as a VipClaimResp.
     */
    @POST("api/v2/yxj/p3/vip-day/{productId}/claim")
    suspend fun claimVipCoupon(@Path("productId") productId: Long): VipClaimResp

    // ── AI 客服 ────────────────────────────────────
    @GET("api/v2/yxj/p3/ai-cs/faqs")
    suspend fun aiFaqs(@Query("category") category: String? = null): AiFaqList

    @POST("api/v2/yxj/p3/ai-cs/chat")
    suspend fun aiChat(@Body body: Map<String, String>): AiChatResp
}
