// Stand-in for the app's backend, for tests and local runs: not the real server.
// Customer phone auth (SMS code, SMS login, password login, register, password reset) and logout.
package com.syrania.youxiaojiang.shop.stubs

import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthArea(private val server: StandInServer) {
    private class SmsCode(val code: String, val sentAt: Long, var wrongTries: Int = 0)

    /** Codes sent, by "phone/purpose"; each is good for one use within five minutes. */
    private val codes = mutableMapOf<String, SmsCode>()
    private val random = SecureRandom()
    private val accounts = server.accounts

    init {
        val prefix = "api/v2/auth/yxj-customer/"
        server.post(prefix + "sms-code", public = true) { sendCode(it) }
        server.post(prefix + "sms-login", public = true) { call ->
            val user = registered(call)
            takeCode(user.phone, LOGIN, call.text("code"))
            session(user, call)
        }
        server.post(prefix + "password-login", public = true) { call ->
            val user = accounts.byPhone(phoneOf(call))
            if (user == null || user.password != call.text("password")) fail(401, "手机号或密码错误")
            session(user, call)
        }
        server.post(prefix + "register", public = true) { call ->
            val phone = phoneOf(call)
            if (accounts.byPhone(phone) != null) fail(409, "该手机号已注册，请直接登录")
            val password = validPassword(call.text("password"))
            takeCode(phone, REGISTER, call.text("smsCode"))
            val id = (accounts.users.maxOfOrNull { it.id } ?: 10000L) + 1
            val user = User(id, phone, password, workNo = "C$id", name = call.text("name")?.trim()?.ifBlank { null })
            accounts.users += user
            session(user, call)
        }
        server.post(prefix + "password-reset", public = true) { call ->
            val user = registered(call)
            val password = validPassword(call.text("newPassword"))
            takeCode(user.phone, RESET, call.text("code"))
            user.password = password
            user.authVersion++
            accounts.revokeAll(user.id)
            buildJsonObject { put("reset", true); put("requireLogin", true) }
        }
        // Revokes the token the call carries; an already revoked token is fine (idempotent).
        server.post("api/v2/auth/logout", public = true) { call ->
            val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
            if (token.isNullOrEmpty()) fail(400, "缺少登录令牌")
            buildJsonObject { put("revoked", accounts.revoke(token)) }
        }
    }

    /** The last code "sent" to [phone], for any purpose. */
    fun lastSmsCode(phone: String): String? = synchronized(server.lock) {
        codes.filterKeys { it.startsWith("$phone/") }.values.maxByOrNull { it.sentAt }?.code
    }

    private fun sendCode(call: Call): JsonObject {
        val phone = phoneOf(call)
        val purpose = call.text("purpose")
        if (purpose !in setOf(LOGIN, REGISTER, RESET)) fail(400, "验证码用途无效")
        val known = accounts.byPhone(phone) != null
        if (purpose == REGISTER && known) fail(409, "该手机号已注册，请直接登录")
        if (purpose != REGISTER && !known) fail(404, "该手机号未注册")
        val key = "$phone/$purpose"
        val previous = codes[key]
        if (previous != null && System.currentTimeMillis() - previous.sentAt < RESEND_MS) {
            fail(429, "验证码发送过于频繁，请稍后再试")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[key] = SmsCode(code, System.currentTimeMillis())
        println("SMS to $phone: $code")
        return buildJsonObject {
            put("accepted", true)
            put("purpose", purpose)
            put("retryAfterSeconds", RESEND_MS / 1000)
        }
    }

    private fun takeCode(phone: String, purpose: String, given: String?) {
        val key = "$phone/$purpose"
        val sent = codes[key]?.takeIf { System.currentTimeMillis() - it.sentAt < CODE_TTL_MS }
            ?: fail(400, "验证码错误或已过期")
        if (sent.code != given) {
            if (++sent.wrongTries >= 5) codes.remove(key)
            fail(400, "验证码错误或已过期")
        }
        codes.remove(key)
    }

    private fun phoneOf(call: Call): String {
        if (call.text("brand") !in setOf("yxj", "youxiaojiang")) fail(400, "品牌不匹配")
        return call.text("phone")?.trim()?.takeIf { it.matches(Regex("^1[3-9]\\d{9}$")) }
            ?: fail(400, "请填写正确手机号")
    }

    private fun registered(call: Call): User =
        accounts.byPhone(phoneOf(call)) ?: fail(404, "该手机号未注册")

    private fun validPassword(password: String?): String =
        password?.takeIf { it.length in 6..20 && it.isNotBlank() } ?: fail(400, "密码须为6至20位")

    /** The session object the app validates, with a token bound to the calling device. */
    private fun session(user: User, call: Call): JsonObject {
        val deviceId = call.header("X-HS-Device-Id")?.takeIf { it.matches(Regex("^[A-Za-z0-9._:-]{8,100}$")) }
            ?: fail(400, "设备信息不完整，请重新打开应用")
        return buildJsonObject {
            put("token", accounts.issue(user, deviceId))
            put("userId", user.id)
            put("role", "customer")
            put("brand", "yxj")
            put("phone", user.phone)
            put("workNo", user.workNo)
            user.name?.let { put("name", it) }
            user.avatar?.let { put("avatar", it) }
        }
    }

    private companion object {
        const val LOGIN = "mobile_login"
        const val REGISTER = "register"
        const val RESET = "yxj_customer_password_reset"
        const val RESEND_MS = 60_000L
        const val CODE_TTL_MS = 5 * 60_000L
    }
}
