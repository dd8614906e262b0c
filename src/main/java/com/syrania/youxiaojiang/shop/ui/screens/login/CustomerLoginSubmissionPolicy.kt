/*
 * Prepares and checks customer phone sign-in, registration and password reset for the login
 * screen, from raw field input to a stored session. Input helpers trim or lowercase the fields,
 * and validateCustomerPhoneSubmission checks them against the rules for each mode.
 * validateCustomerPhoneSession cross-checks the server's response against the request, the device
 * and the claims inside the token. Validation failures throw IllegalArgumentException, and
 * customerLoginFailureMessage shows their text to the user. commitCustomerPhoneAuthOutcome writes
 * the result to TokenStore only while the given attempt number is still current.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import com.syrania.youxiaojiang.shop.data.api.exactCustomerAuthLong
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.TokenStore

import java.io.IOException

import org.json.JSONObject

import retrofit2.HttpException

internal fun customerSmsTarget(workNo: String, phone: String): CustomerSmsTarget =
    CustomerSmsTarget(workNo.trim().lowercase(), phone.trim())

/**
 * Accepts exactly 11 digits after trimming, starting with 1 and then 3 to 9, so "13812345678"
 * passes and "12812345678" fails.
 */
internal fun isValidCustomerPhone(phone: String): Boolean =
    phone.trim().matches(Regex("^1[3-9]\\d{9}$"))

// Remaining cooldown rounded up to whole seconds, capped at 60.
internal fun customerSmsCooldownSeconds(deadline: Long?, now: Long): Int {
    val deadlineAt = deadline ?: return 0
    // A deadline at or before now returns 0 rather than a negative count. For example, 1500 ms
    // left gives (1500+999)/1000 = 2 seconds.
    if (deadlineAt <= now) return 0
    return ((deadlineAt - now + 999L) / 1000L).coerceAtMost(60L).toInt()
}

/**
 * A string made only of control characters survives the first emptiness check but is emptied by
 * the filter, so the last blank check sends it to fallback.
 */
internal fun customerVisibleMessage(raw: String?, fallback: String): String =
    raw
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        ?.filterNot(Char::isISOControl)
        ?.take(180)
        ?.takeIf { it.isNotBlank() }
        ?: fallback

internal fun customerLoginFailureMessage(error: Exception, fallback: String): String {
    if (error is HttpException) {
        // A body that is missing or is not a JSON object leaves body null, so the message falls
        // through to the status-code mapping.
        val body = runCatching { JSONObject(error.response()?.errorBody()?.string().orEmpty()) }
            .getOrNull()
        // Fields are tried in this order, and the first one that is not blank and not the literal
        // "null" wins.
        val serverMessage = sequenceOf("msg", "error", "message")
            .mapNotNull { body?.optString(it)?.trim() }
            .firstOrNull { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        if (serverMessage != null) return customerVisibleMessage(serverMessage, fallback)
        return when (error.code()) {
            401 -> "登录凭证无效，请核对后重试"
            403 -> "该账号暂时无法使用顾客端，请联系管理员"
            429 -> "操作过于频繁，请稍后重试"
            in 500..599 -> "服务暂时不可用，请稍后重试"
            else -> fallback
        }
    }
    // Any IOException gets a fixed network message, so its own text is never shown.
    if (error is IOException) return "网络连接失败，请检查网络后重试"
    return when (error) {
        is IllegalArgumentException -> customerVisibleMessage(error.message, fallback)
        is IllegalStateException -> when (error.message) {
            "登录状态保存失败", "登录令牌不能为空", "登录用户编号无效" ->
                customerVisibleMessage(error.message, fallback)
            else -> fallback
        }
        else -> fallback
    }
}

/**
 * Editing the identity field clears an already typed code, because that code belonged to the
 * earlier value.
 */
internal fun customerCodeAfterIdentityEdit(previous: String, next: String, code: String): String =
    if (previous == next) code else ""

internal fun customerPhoneSmsTarget(phone: String, purpose: String): CustomerPhoneSmsTarget =
    CustomerPhoneSmsTarget(phone.trim(), purpose)

internal fun validateCustomerPhoneSubmission(submission: CustomerPhoneAuthSubmission) {
    require(isValidCustomerPhone(submission.phone)) { "请填写正确手机号" }
    require(submission.deviceId.matches(Regex("^[A-Za-z0-9._:-]{8,100}$"))) {
        "设备信息不完整，请重新打开应用"
    }
    // The SMS code is required in every mode except PASSWORD_LOGIN, and the password is required
    // in every mode except SMS_LOGIN.
    if (submission.mode != CustomerPhoneAuthMode.PASSWORD_LOGIN) {
        require(submission.code.matches(Regex("^[0-9]{6}$"))) { "请输入6位短信验证码" }
    }
    if (submission.mode != CustomerPhoneAuthMode.SMS_LOGIN) {
        require(submission.password.isNotBlank()) { "请输入密码" }
    }
    // Registration and reset also bound the length and require the confirmation to match; the
    // first require that fails decides the message.
    if (submission.mode == CustomerPhoneAuthMode.REGISTER ||
        submission.mode == CustomerPhoneAuthMode.PASSWORD_RESET
    ) {
        require(submission.password.length in 6..20 && submission.password.isNotBlank()) {
            "密码须为6至20位"
        }
        require(submission.password == submission.confirmPassword) { "两次输入的密码不一致" }
    }
}

/**
 * Returns null for anything that is not a string or is neither spelling after trimming and
 * lowercasing.
 */
private fun canonicalCustomerPhoneBrand(value: Any?): String? =
    (value as? String)?.trim()?.lowercase()?.takeIf {
        it == "yxj" || it == "youxiaojiang"
    }

// Checks the login response and its token claims against this request and device.
internal fun validateCustomerPhoneSession(
    data: Map<String, Any?>,
    requestedPhone: String,
    deviceId: String,
    nowMillis: Long = System.currentTimeMillis()
): CustomerPhoneSessionIdentity {
    val token = (data["token"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("登录响应缺少有效令牌，请重试")
    val userId = exactCustomerAuthLong(data["userId"])?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("登录响应缺少有效顾客编号，请重试")
    // The role must be a string equal to "customer" ignoring case, so a non-string value fails
    // even if it prints the same.
    require(data["role"] is String && (data["role"] as String).trim().equals("customer", ignoreCase = true)) {
        "登录响应顾客身份无效"
    }
    require(canonicalCustomerPhoneBrand(data["brand"]) != null) { "登录响应品牌不匹配" }
    val phone = (data["phone"] as? String)?.trim()
    // Both the response phone and the requested phone must match, and the requested phone must
    // itself be well formed.
    require(phone == requestedPhone && isValidCustomerPhone(requestedPhone)) { "登录响应手机号与本次请求不一致" }
    val workNo = (data["workNo"] as? String)?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("登录响应账号信息不完整")
    val claims = customerJwtPayload(token)
        ?: throw IllegalArgumentException("登录令牌格式无效")
    // The uid taken from the token must equal the positive userId from the response body.
    val tokenUid = validatedCustomerLoginUid(token, userId)
    require(tokenUid == userId) { "登录令牌顾客身份不一致" }
    require(claims.opt("phone") is String && claims.optString("phone") == requestedPhone) {
        "登录令牌手机号不一致"
    }
    require(claims.opt("app") == "yxj_customer" && claims.opt("did") == deviceId) {
        "登录令牌与当前设备不匹配"
    }
    val deviceVersion = exactCustomerAuthLong(claims.opt("deviceVersion"))
    val authGeneration = exactCustomerAuthLong(claims.opt("av"))
    val expiresAtSeconds = exactCustomerAuthLong(claims.opt("exp"))
    require(deviceVersion != null && deviceVersion > 0L) { "登录令牌设备状态无效" }
    require(authGeneration != null && authGeneration in 0L..Int.MAX_VALUE.toLong()) {
        "登录令牌安全状态无效"
    }
    // The expiry is in seconds and is compared with whole seconds of now. For example, nowMillis
    // 5999 gives 5, so exp must be at least 6.
    require(expiresAtSeconds != null && expiresAtSeconds > nowMillis / 1000L) {
        "登录令牌已失效，请重新登录"
    }
    // A brand claim is optional, but when present it must be one of the accepted spellings.
    require(!claims.has("brand") || canonicalCustomerPhoneBrand(claims.opt("brand")) != null) {
        "登录令牌品牌不匹配"
    }
    // The stored phone is the requested one, and nickname and avatar become null when they are not
    // strings.
    return CustomerPhoneSessionIdentity(
        token = token,
        uid = userId,
        workNo = workNo,
        phone = requestedPhone,
        nickname = data["name"] as? String,
        avatar = data["avatar"] as? String
    )
}

internal fun commitCustomerPhoneAuthOutcome(
    attempt: Long,
    previousSession: CustomerAccountSession,
    outcome: CustomerPhoneAuthOutcome
): CustomerPhoneAuthCompletion {
    // An attempt that is no longer current is ignored before any write, and saveLoginIfCurrent
    // checks again at save time.
    if (!TokenStore.isLoginAttemptCurrent(attempt)) return CustomerPhoneAuthCompletion.STALE
    return when (outcome) {
        is CustomerPhoneAuthOutcome.LoggedIn -> {
            val identity = outcome.identity
            if (TokenStore.saveLoginIfCurrent(
                    attempt,
                    identity.token,
                    identity.uid,
                    identity.workNo,
                    identity.phone,
                    identity.nickname,
                    identity.avatar
                )
            ) {
                CustomerPhoneAuthCompletion.LOGGED_IN
            } else {
                CustomerPhoneAuthCompletion.STALE
            }
        }
        CustomerPhoneAuthOutcome.PasswordReset -> {
            // The reset only takes effect if the session is unchanged since the snapshot was
            // taken. A logged-in session must also be cleared by the matching call, or the result
            // is STALE.
            if (TokenStore.captureSession() != previousSession) {
                return CustomerPhoneAuthCompletion.STALE
            }
            if (previousSession.loggedIn && TokenStore.clearIfMatches(previousSession) == null) {
                return CustomerPhoneAuthCompletion.STALE
            }
            TokenStore.cancelLoginAttempts()
            CustomerPhoneAuthCompletion.PASSWORD_RESET_LOGIN_REQUIRED
        }
    }
}
