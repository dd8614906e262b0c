package com.syrania.youxiaojiang.shop.data.api

import retrofit2.http.Body
import retrofit2.http.POST

/** 顾客手机号登录 / 注册。 */
interface CustomerPhoneAuthApi {
    /**
     * The Map result needs the unwrapped body to be a JSON object.
     */
    @POST("api/v2/auth/yxj-customer/sms-code")
    suspend fun smsCode(
        @Body body: CustomerPhoneSmsCodeRequest,
    ): Map<String, Any>

    @POST("api/v2/auth/yxj-customer/sms-login")
    suspend fun smsLogin(
        @Body body: CustomerPhoneSmsLoginRequest,
    ): Map<String, Any>

    @POST("api/v2/auth/yxj-customer/register")
    suspend fun register(
        @Body body: CustomerPhoneRegisterRequest,
    ): Map<String, Any>

    @POST("api/v2/auth/yxj-customer/password-reset")
    suspend fun passwordReset(
        @Body body: CustomerPhonePasswordResetRequest,
    ): Map<String, Any>

    @POST("api/v2/auth/yxj-customer/password-login")
    suspend fun passwordLogin(
        @Body body: CustomerPhonePasswordLoginRequest,
    ): Map<String, Any>
}
