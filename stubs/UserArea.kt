// Stand-in for the app's backend, for tests and local runs: not the real server.
// The customer's own account: membership, coupons, password, phone binding (SMS code), disabling
// the account, and the exclusive sales rep, whose contact messages go into the customer-service
// session.
package com.syrania.youxiaojiang.shop.stubs

import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class Membership(val userId: Long, val levelName: String, val points: Int)

@Serializable
class UserCoupon(
    val id: Long,
    val userId: Long,
    val couponName: String,
    /** full_off | no_threshold | discount */
    val type: String,
    val offAmount: Double? = null,
    val discountRate: Double? = null,
    val minAmount: Double? = null,
    val expireTime: String,
    var used: Boolean = false,
    /** A VIP-day claim's product and day (yyyy-MM-dd); null for other coupons. */
    val productId: Long? = null,
    val claimedOn: String? = null,
)

@Serializable
class SalesRepRow(
    val salesRepId: Long,
    val name: String,
    val phone: String,
    val wechat: String? = null,
    val avatar: String? = null,
    val brand: String = "yxj",
    val joinDate: String? = null,
    /** The customers this rep serves. */
    val userIds: List<Long>,
)

@Serializable
class UserSeed(val memberships: List<Membership>, val coupons: List<UserCoupon>, val salesReps: List<SalesRepRow>)

class UserArea(private val server: StandInServer) {
    private val seed: UserSeed = server.section("user")
    val memberships = seed.memberships.toMutableList()
    val coupons = seed.coupons.toMutableList()
    val salesReps = seed.salesReps.toMutableList()

    /** Disabled accounts: they can no longer log in; their records stay. */
    val disabled = mutableListOf<User>()

    /** Bind-phone codes "sent", by phone; each is good for one use within five minutes. */
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val random = SecureRandom()
    private val accounts = server.accounts

    init {
        server.get("api/v2/member/my") { call ->
            val m = memberships.find { it.userId == call.me.id } ?: Membership(call.me.id, "普通会员", 0)
            buildJsonObject { put("levelName", m.levelName); put("points", m.points) }
        }
        // Unused coupons that have not expired, soonest expiry first; VIP-day claims are among them.
        server.get("api/v2/coupons/mine-detail") { call ->
            val today = now()
            JsonArray(
                coupons.filter { it.userId == call.me.id && !it.used && it.expireTime.replace('T', ' ') >= today }
                    .sortedBy { it.expireTime }
                    .map { coupon ->
                        buildJsonObject {
                            put("id", coupon.id)
                            put("couponName", coupon.couponName)
                            put("type", coupon.type)
                            coupon.offAmount?.let { put("offAmount", it) }
                            coupon.discountRate?.let { put("discountRate", it) }
                            coupon.minAmount?.let { put("minAmount", it) }
                            put("expireTime", coupon.expireTime)
                        }
                    },
            )
        }
        server.post("api/v2/wxmall/profile/set-password") { call ->
            val password = call.text("password")?.takeIf { it.length in 6..20 && it.isNotBlank() }
                ?: fail(400, "密码须为6至20位")
            call.me.password = password
            buildJsonObject { put("set", true) }
        }
        server.post("api/v2/wxmall/bind-phone/sms-code") { call ->
            val phone = freePhone(call)
            val previous = codes[phone]
            if (previous != null && System.currentTimeMillis() - previous.second < RESEND_MS) {
                fail(429, "验证码发送过于频繁，请稍后再试")
            }
            val code = "%06d".format(random.nextInt(1_000_000))
            codes[phone] = code to System.currentTimeMillis()
            println("SMS to $phone: $code")
            buildJsonObject { put("accepted", true); put("retryAfterSeconds", RESEND_MS / 1000) }
        }
        // The new phone replaces the old one and every session ends: the token carries the phone.
        server.post("api/v2/wxmall/bind-phone") { call ->
            val user = call.me
            if (user.password != call.text("currentPassword")) fail(400, "当前密码错误")
            val phone = freePhone(call)
            val sent = codes[phone]?.takeIf { System.currentTimeMillis() - it.second < CODE_TTL_MS }
            if (sent == null || sent.first != call.text("code")) fail(400, "验证码错误或已过期")
            codes.remove(phone)
            user.phone = phone
            accounts.revokeAll(user.id)
            buildJsonObject { put("phone", phone); put("requireLogin", true) }
        }
        server.post("api/v2/auth/self/disable") { call ->
            val user = call.me
            if (user.password != call.text("password")) fail(400, "密码错误")
            accounts.users.remove(user)
            disabled += user
            accounts.revokeAll(user.id)
            buildJsonObject { put("disabled", true) }
        }
        server.get("api/v2/yxj/p1/sales-rep") { call ->
            val rep = ownRep(call)
            buildJsonObject {
                put("salesRepId", rep.salesRepId)
                put("name", rep.name)
                put("phone", rep.phone)
                rep.wechat?.let { put("wechat", it) }
                rep.avatar?.let { put("avatar", it) }
                put("brand", rep.brand)
                rep.joinDate?.let { put("joinDate", it) }
            }
        }
        // The message enters the customer's customer-service session; a retried request id is
        // answered with the message it already created.
        server.post("api/v2/yxj/p1/sales-rep/contact") { call ->
            val rep = ownRep(call)
            val content = call.text("content")?.trim()?.takeIf { it.length in 1..1000 }
                ?: fail(400, "请输入1至1000字的消息内容")
            val requestId = call.text("clientRequestId")?.takeIf { it.isNotBlank() } ?: fail(400, "缺少请求编号")
            val chat = server.chat
            val session = chat.sessions.find { it.userId == call.me.id && it.brand == "yxj" && it.target == "merchant" }
                ?: ChatSession((chat.sessions.maxOfOrNull { it.id } ?: 0L) + 1, call.me.id).also { chat.sessions += it }
            val message = chat.messages.find { it.sessionId == session.id && it.clientRequestId == requestId }
                ?: ChatMessage((chat.messages.maxOfOrNull { it.id } ?: 0L) + 1, session.id, "customer", content, "text", now(), requestId)
                    .also { chat.messages += it }
            buildJsonObject { put("sessionId", session.id); put("messageId", message.id); put("salesRepId", rep.salesRepId) }
        }
    }

    /** The last bind-phone code "sent" to [phone]. */
    fun lastBindCode(phone: String): String? = synchronized(server.lock) { codes[phone]?.first }

    private fun freePhone(call: Call): String {
        val phone = call.text("phone")?.trim()?.takeIf { it.matches(Regex("^1[3-9]\\d{9}$")) }
            ?: fail(400, "请填写正确手机号")
        if (phone == call.me.phone) fail(400, "新手机号与当前手机号相同")
        if (accounts.byPhone(phone) != null) fail(409, "该手机号已被其他账户使用")
        return phone
    }

    private fun ownRep(call: Call): SalesRepRow =
        salesReps.find { call.me.id in it.userIds } ?: fail(404, "暂无专属销售")

    private companion object {
        const val RESEND_MS = 60_000L
        const val CODE_TTL_MS = 5 * 60_000L
    }
}
