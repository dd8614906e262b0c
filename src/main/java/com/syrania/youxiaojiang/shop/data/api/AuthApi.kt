/*
 * Retrofit endpoints for mobile login, the current user and profile actions; most return loose
 * maps, relying on ApiUnwrapInterceptor to strip the envelope and turn business errors into HTTP
 * errors.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.UserDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** 认证 + 个人资料。返回宽松 Map。 */
interface AuthApi {
    @POST("api/v2/auth/sms-code")
    suspend fun smsCode(@Body body: MobileSmsCodeRequest): Map<String, Any>

    @POST("api/v2/auth/sms-login")
    suspend fun smsLogin(@Body body: MobileSmsLoginRequest): MobileLoginResponse

    @POST("api/v2/auth/password-login")
    suspend fun passwordLogin(@Body body: MobilePasswordLoginRequest): MobileLoginResponse

    @GET("api/v2/auth/me")
    suspend fun me(): UserDto

    /**
     * Only logout takes the Authorization header as a parameter, so the caller passes the full
     * header value for the session being ended.
     */
    @POST("api/v2/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): Map<String, Any>

    @POST("api/v2/wxmall/profile/set-password")
    suspend fun setPassword(@Body body: Map<String, String>): Map<String, Any>

    @POST("api/v2/wxmall/bind-phone/sms-code")
    suspend fun bindPhoneSmsCode(@Body body: Map<String, String>): Map<String, Any>

    @POST("api/v2/wxmall/bind-phone")
    suspend fun bindPhone(@Body body: Map<String, String>): Map<String, Any>

    @POST("api/v2/auth/self/disable")
    suspend fun disableSelf(@Body body: Map<String, String>): Map<String, Any>
}
