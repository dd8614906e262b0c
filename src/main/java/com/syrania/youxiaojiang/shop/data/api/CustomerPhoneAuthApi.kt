/*
 * Declares the customer phone login, registration and password-reset POST endpoints, plus the
 * helpers ApiUnwrapInterceptor uses to recognise and check their responses.
 * isCustomerPhoneAuthRequest matches exactly these five paths, so their responses get strict
 * envelope checks instead of the lenient unwrap.
 */
package com.syrania.youxiaojiang.shop.data.api

import java.math.BigDecimal
import retrofit2.http.Body
import retrofit2.http.POST

/** 顾客手机号登录 / 注册。 */
interface CustomerPhoneAuthApi {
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

private val CUSTOMER_PHONE_AUTH_OPERATIONS = setOf(
    "sms-code", // 发送短信验证码/重置码
    "sms-login", // 短信验证码登录
    "password-login", // 密码登录
    "register", // 注册
    "password-reset" // 密码重置
)

/**
 * True only for POST requests to one of the customer phone auth operations.
 */
internal fun isCustomerPhoneAuthRequest(method: String, path: String): Boolean {
    // encodedPath starts with a slash, hence the leading slash in the prefix; a trailing slash or
    // deeper path such as /sms-login/x leaves a remainder not in the set.
    if (method != "POST" || !path.startsWith(CUSTOMER_PHONE_AUTH_PREFIX)) return false
    return path.removePrefix(CUSTOMER_PHONE_AUTH_PREFIX) in CUSTOMER_PHONE_AUTH_OPERATIONS
}

/** Return a Long only for an exact decimal numeric value. */
internal fun exactCustomerAuthLong(value: Any?): Long? {
    // Parsing the text form with BigDecimal accepts 0 or 0.0 but gives null for 1.5, for values
    // beyond Long range such as 1e20, and for NaN.
    val number = value as? Number ?: return null
    return runCatching { BigDecimal(number.toString()).longValueExact() }.getOrNull()
}

const val CUSTOMER_PHONE_AUTH_PREFIX = "/api/v2/auth/yxj-customer/"
