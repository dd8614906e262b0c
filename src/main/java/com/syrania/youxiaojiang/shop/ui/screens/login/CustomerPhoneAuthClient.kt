/*
 * Validates phone sign-in input locally, calls the matching endpoint and checks the reply's shape
 * before returning a typed result. requestCode checks the number and purpose, sends the trimmed
 * number and then requires an accepted flag, the same purpose echoed back and a 60-second retry.
 * execute validates the whole submission and picks one endpoint by mode. A password reset yields a
 * bare marker, while every other mode yields a checked session identity. Any failed check throws
 * IllegalArgumentException with a user-facing message.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import com.syrania.youxiaojiang.shop.data.api.CustomerPhoneAuthApi
import com.syrania.youxiaojiang.shop.data.api.CustomerPhonePasswordLoginRequest
import com.syrania.youxiaojiang.shop.data.api.CustomerPhonePasswordResetRequest
import com.syrania.youxiaojiang.shop.data.api.CustomerPhoneRegisterRequest
import com.syrania.youxiaojiang.shop.data.api.CustomerPhoneSmsCodeRequest
import com.syrania.youxiaojiang.shop.data.api.CustomerPhoneSmsLoginRequest
import com.syrania.youxiaojiang.shop.data.api.exactCustomerAuthLong

class CustomerPhoneAuthClient(
    private val api: CustomerPhoneAuthApi
) {
    suspend fun requestCode(phone: String, purpose: String): CustomerPhoneSmsAcceptance {
        require(isValidCustomerPhone(phone)) { "请填写正确手机号" }
        // PASSWORD_LOGIN shares SMS_LOGIN's purpose string, so this set of three still covers
        // every mode.
        require(purpose in setOf(
            CustomerPhoneAuthMode.SMS_LOGIN.smsPurpose,
            CustomerPhoneAuthMode.REGISTER.smsPurpose,
            CustomerPhoneAuthMode.PASSWORD_RESET.smsPurpose
        )) { "验证码用途无效" }
        // Trimming happens only after validation, and the trimmed number is what the server
        // receives.
        val cleanPhone = phone.trim()
        val response = api.smsCode(CustomerPhoneSmsCodeRequest(cleanPhone, purpose))
        // The server must accept the exact purpose and report the fixed 60-second retry window.
        if (response["accepted"] != true ||
            response["purpose"] != purpose ||
            exactCustomerAuthLong(response["retryAfterSeconds"]) != 60L
        ) {
            throw IllegalArgumentException("验证码受理响应异常，请重试")
        }
        // The server's retry value has just been proven equal to 60, so the constant is returned.
        return CustomerPhoneSmsAcceptance(purpose, 60)
    }

    /**
     * PASSWORD_LOGIN sends no code, and SMS_LOGIN sends no password.
     */
    suspend fun execute(submission: CustomerPhoneAuthSubmission): CustomerPhoneAuthOutcome {
        validateCustomerPhoneSubmission(submission)
        val phone = submission.phone.trim()
        val response = when (submission.mode) {
            CustomerPhoneAuthMode.SMS_LOGIN ->
                api.smsLogin(CustomerPhoneSmsLoginRequest(phone, submission.code))
            CustomerPhoneAuthMode.PASSWORD_LOGIN ->
                api.passwordLogin(CustomerPhonePasswordLoginRequest(phone, submission.password))
            CustomerPhoneAuthMode.REGISTER ->
                api.register(CustomerPhoneRegisterRequest(phone, submission.code, submission.password))
            CustomerPhoneAuthMode.PASSWORD_RESET ->
                api.passwordReset(
                    CustomerPhonePasswordResetRequest(phone, submission.code, submission.password)
                )
        }
        // A reset must confirm success, demand a fresh login and carry no token, so no session is
        // ever built here.
        if (submission.mode == CustomerPhoneAuthMode.PASSWORD_RESET) {
            if (response["reset"] != true ||
                response["requireLogin"] != true ||
                response["token"] != null
            ) {
                throw IllegalArgumentException("密码更新响应异常，请重试")
            }
            return CustomerPhoneAuthOutcome.PasswordReset
        }
        // The session is checked against the trimmed number and the submitted device id.
        return CustomerPhoneAuthOutcome.LoggedIn(
            validateCustomerPhoneSession(response, phone, submission.deviceId)
        )
    }
}
