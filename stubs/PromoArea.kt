// Stand-in for the app's backend, for tests and local runs: not the real server.
// Promotions: group buys (join with quantity and address, orders once the group is full),
// referral codes and history, VIP-day coupons (one claim per product a day), AI FAQ and ask.
package com.syrania.youxiaojiang.shop.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Serializable
class GroupBuyRow(
    val id: Long,
    val productId: Long,
    val groupPrice: Double,
    /** Members needed to complete the group. */
    val targetQty: Int,
    val deadline: String,
    var status: String = "ongoing",
    val description: String? = null,
    var terminalReason: String? = null,
    var terminalTime: String? = null,
)

@Serializable
class GroupBuyMember(
    val id: Long,
    val groupBuyId: Long,
    val userId: Long,
    val qty: Int,
    var addressId: Long,
    val joinTime: String,
    var orderId: Long? = null,
)

@Serializable
class ReferralCodeRow(val userId: Long, val inviteCode: String, val rewardAmount: Double, val expireAt: String)

@Serializable
class ReferralRow(
    val id: Long,
    val inviterId: Long,
    val inviteeId: Long? = null,
    val inviteCode: String,
    val inviteePhone: String? = null,
    val rewardAmount: Double,
    val rewardType: String = "balance",
    /** pending, registered, ordered, rewarded or expired. */
    val status: String,
    val firstOrderId: Long? = null,
    val registeredAt: String? = null,
    val rewardedAt: String? = null,
    val expireAt: String? = null,
    val createTime: String,
)

@Serializable
class VipDayOffer(
    val productId: Long,
    val vipPrice: Double,
    val couponId: Long,
    val couponName: String,
    val couponMinAmount: Double,
    val couponOffAmount: Double,
    val validDays: Int,
)

@Serializable
class AiFaqRow(
    val id: Long,
    val category: String,
    val question: String,
    val answer: String,
    val keywords: String? = null,
    var hitCount: Int = 0,
    val sortOrder: Int = 0,
)

@Serializable
class PromoSeed(
    val groupBuys: List<GroupBuyRow>,
    val groupBuyMembers: List<GroupBuyMember>,
    val referralCodes: List<ReferralCodeRow>,
    val referrals: List<ReferralRow>,
    val vipDay: List<VipDayOffer>,
    val faqs: List<AiFaqRow>,
)

class PromoArea(private val server: StandInServer) {
    private val seed = server.section<PromoSeed>("promo")
    val groupBuys: MutableList<GroupBuyRow> = seed.groupBuys.toMutableList()
    val members: MutableList<GroupBuyMember> = seed.groupBuyMembers.toMutableList()
    /** The one order list of OrderArea, where a completed group puts its members' orders. */
    private val orders get() = server.orders.orders
    val referralCodes: List<ReferralCodeRow> = seed.referralCodes
    val referrals: MutableList<ReferralRow> = seed.referrals.toMutableList()
    val vipDay: List<VipDayOffer> = seed.vipDay
    val faqs: List<AiFaqRow> = seed.faqs

    init {
        val p3 = "api/v2/yxj/p3/"
        // "my" is registered before "{id}", which would otherwise take it.
        server.get(p3 + "groupbuy") { call -> JsonArray(groupBuys.map { groupBuyJson(it, call.me.id) }) }
        server.get(p3 + "groupbuy/my") { call -> myGroupBuys(call.me.id) }
        server.get(p3 + "groupbuy/{id}") { call -> detail(groupBuy(call), call.me.id) }
        server.post(p3 + "groupbuy/{id}/join") { call -> join(call) }

        server.get(p3 + "referral/my-code") { call -> myCode(call.me.id) }
        server.get(p3 + "referral/stats") { call ->
            val mine = referrals.filter { it.inviterId == call.me.id }
            buildJsonObject {
                put("totalInvited", mine.size)
                put("registered", mine.count { it.status in REGISTERED })
                put("ordered", mine.count { it.status in ORDERED })
                put("totalReward", mine.filter { it.status == "rewarded" }.sumOf { it.rewardAmount })
            }
        }
        server.get(p3 + "referral/history") { call ->
            JsonArray(referrals.filter { it.inviterId == call.me.id }.sortedByDescending { it.createTime }.map { it.toJson() })
        }

        server.get(p3 + "vip-day") { call -> JsonArray(vipDay.map { vipProduct(it, call.me.id) }) }
        server.post(p3 + "vip-day/{productId}/claim") { call -> claim(call) }

        server.get(p3 + "ai-cs/faqs") { call ->
            val category = call.query("category")?.takeIf { it.isNotBlank() }
            buildJsonObject {
                put("categories", JsonArray(faqs.map { it.category }.distinct().map(::JsonPrimitive)))
                put("faqs", JsonArray(faqs.filter { category == null || it.category == category }
                    .sortedBy { it.sortOrder }.map { it.toJson() }))
            }
        }
        server.post(p3 + "ai-cs/chat") { call -> answer(call.text("question")?.trim().orEmpty()) }
    }

    // ── group buys ──────────────────────────────────

    private fun groupBuy(call: Call): GroupBuyRow =
        groupBuys.find { it.id == call.params["id"]?.toLongOrNull() } ?: fail(404, "拼团不存在")

    private fun membersOf(g: GroupBuyRow) = members.filter { it.groupBuyId == g.id }

    private fun stockOf(g: GroupBuyRow): Int = server.products.first { it.id == g.productId }.skus.first().stock

    /** Closes a group whose deadline has passed without enough members. */
    private fun settle(g: GroupBuyRow) {
        if (g.status == "ongoing" && LocalDateTime.parse(g.deadline, TIME) < LocalDateTime.now()) {
            g.status = "failed"
            g.terminalReason = "已截止，未凑齐 ${g.targetQty} 人"
            g.terminalTime = now()
        }
    }

    /** Why [userId] cannot join [g] now, or null when they can. */
    private fun joinBlock(g: GroupBuyRow, userId: Long): String? {
        settle(g)
        return when {
            g.status != "ongoing" -> g.terminalReason ?: "拼团已结束"
            membersOf(g).any { it.userId == userId } -> "你已参加该拼团"
            stockOf(g) <= 0 -> "商品暂时缺货"
            else -> null
        }
    }

    private fun groupBuyJson(g: GroupBuyRow, userId: Long): JsonObject {
        val product = server.products.first { it.id == g.productId }
        val original = product.skus.first().price
        val joined = membersOf(g)
        val block = joinBlock(g, userId)
        val saved = BigDecimal.valueOf(original - g.groupPrice).setScale(2, RoundingMode.HALF_UP)
        return buildJsonObject {
            put("id", g.id)
            put("productId", g.productId)
            put("productName", product.name)
            put("imageUrl", product.mainImage)
            put("originalPrice", original)
            put("groupPrice", g.groupPrice)
            put("targetQty", g.targetQty)
            put("currentQty", joined.size)
            put("currentParticipantCount", joined.size)
            put("totalPurchaseQty", joined.sumOf { it.qty })
            put("discountPct", ((original - g.groupPrice) * 100 / original).toInt())
            put("savedAmount", saved)
            put("hasDiscount", saved.signum() > 0)
            put("deadline", g.deadline)
            put("status", g.status)
            put("description", g.description)
            put("terminalReason", g.terminalReason)
            put("terminalTime", g.terminalTime)
            put("joinable", block == null)
            put("joinReason", block)
            put("availableStock", stockOf(g))
            put("stockReserved", false)
            put("availabilityNote", "库存不锁定，成团时按实时库存核验")
        }
    }

    private fun memberJson(m: GroupBuyMember): JsonObject {
        val phone = server.accounts.users.first { it.id == m.userId }.phone
        return buildJsonObject {
            put("id", m.id)
            put("groupBuyId", m.groupBuyId)
            put("userId", m.userId)
            put("qty", m.qty)
            put("orderId", m.orderId)
            put("joinTime", m.joinTime)
            put("phoneMasked", phone.take(3) + "****" + phone.takeLast(4))
        }
    }

    private fun orderFields(order: Order?): Map<String, JsonElement> = buildJsonObject {
        put("orderReady", order != null)
        put("orderId", order?.id)
        put("orderNo", order?.orderNo)
        put("orderStatus", order?.status)
        put("fulfillmentStatus", order?.let { "waiting" })
        put("refundStatus", null as String?)
    }

    private fun orderOf(m: GroupBuyMember?) = orders.find { it.id == m?.orderId }

    private fun detail(g: GroupBuyRow, userId: Long): JsonObject {
        val mine = membersOf(g).find { it.userId == userId }
        return JsonObject(buildJsonObject {
            put("groupBuy", groupBuyJson(g, userId))
            put("participants", JsonArray(membersOf(g).map(::memberJson)))
            put("isJoined", mine != null)
            put("myParticipant", mine?.let(::memberJson) ?: JsonNull)
            put("selectedAddressId", mine?.addressId)
        } + orderFields(orderOf(mine)))
    }

    private fun myGroupBuys(userId: Long): JsonArray = JsonArray(
        members.filter { it.userId == userId }.sortedByDescending { it.joinTime }.map { m ->
            val g = groupBuys.first { it.id == m.groupBuyId }
            JsonObject(buildJsonObject {
                put("groupBuy", groupBuyJson(g, userId))
                put("myParticipant", memberJson(m))
            } + orderFields(orderOf(m)))
        },
    )

    /**
     * Joins with {qty, addressId}; a member sending again only changes the address. The member who
     * fills the group completes it: every member gets an order.
     */
    private fun join(call: Call): JsonObject {
        val me = call.me
        val g = groupBuy(call)
        val addressId = (call.body["addressId"] as? JsonPrimitive)?.longOrNull ?: fail(400, "请选择收货地址")
        if (addressId <= 0) fail(400, "收货地址无效")
        val existing = membersOf(g).find { it.userId == me.id }
        val member = if (existing != null) {
            if (orderOf(existing) != null) fail(400, "订单已生成，请在订单中修改收货地址")
            existing.addressId = addressId
            existing
        } else {
            joinBlock(g, me.id)?.let { fail(400, it) }
            val qty = (call.body["qty"] as? JsonPrimitive)?.content?.toIntOrNull() ?: fail(400, "请填写参团数量")
            if (qty < 1 || qty > stockOf(g)) fail(400, "参团数量须在 1 至 ${stockOf(g)} 件之间")
            val id = (members.maxOfOrNull { it.id } ?: 0L) + 1
            GroupBuyMember(id, g.id, me.id, qty, addressId, now()).also { members += it }
        }
        if (g.status == "ongoing" && membersOf(g).size >= g.targetQty) {
            g.status = "success"
            g.terminalReason = "已成团"
            g.terminalTime = now()
            membersOf(g).forEach { m ->
                val id = (orders.maxOfOrNull { it.id } ?: 880000L) + 1
                // The member's order: cash on delivery at the group price, waiting for review.
                val product = server.products.first { it.id == g.productId }
                val sku = product.skus.first()
                val address = server.checkout.addresses.find { it.id == m.addressId && it.userId == m.userId }
                orders += Order(
                    id, m.userId, "GB$id", "pending_review", receiverName = address?.name.orEmpty(),
                    receiverPhone = address?.phone.orEmpty(), receiverAddr = address?.oneLine().orEmpty(), createTime = now(),
                    items = listOf(OrderLine(id * 100 + 1, product.id, sku.id, product.name, sku.spec, product.mainImage, g.groupPrice, m.qty)),
                    timeline = mutableListOf(TraceEvent(now(), "拼团成功，订单已生成")), addressId = m.addressId,
                )
                m.orderId = id
            }
        }
        val order = orderOf(member)
        return buildJsonObject {
            put("participant", memberJson(member))
            put("groupStatus", g.status)
            put("orderId", order?.id)
            put("orderReady", order != null)
        }
    }

    // ── referral ────────────────────────────────────

    private fun myCode(userId: Long): JsonObject {
        val code = referralCodes.find { it.userId == userId } ?: fail(404, "暂无邀请码")
        val mine = referrals.filter { it.inviterId == userId }
        return buildJsonObject {
            put("inviteCode", code.inviteCode)
            put("shareUrl", "https://www.shop.example/invite?code=${code.inviteCode}")
            put("rewardAmount", code.rewardAmount)
            put("expireAt", code.expireAt)
            put("totalInvited", mine.size)
            put("totalRewarded", mine.count { it.status == "rewarded" })
        }
    }

    // ── VIP day ─────────────────────────────────────

    private fun today(): String = LocalDate.now().toString()

    private fun claimedToday(userId: Long, productId: Long) =
        server.user.coupons.any { it.userId == userId && it.productId == productId && it.claimedOn == today() }

    private fun expiry(o: VipDayOffer): String =
        LocalDate.now().plusDays(o.validDays.toLong()).atTime(23, 59, 59).format(TIME)

    private fun discountText(o: VipDayOffer) =
        "满${BigDecimal.valueOf(o.couponMinAmount).stripTrailingZeros().toPlainString()}" +
            "减${BigDecimal.valueOf(o.couponOffAmount).stripTrailingZeros().toPlainString()}"

    private fun vipProduct(o: VipDayOffer, userId: Long): JsonObject {
        val product = server.products.first { it.id == o.productId }
        val price = product.skus.first().price
        val claimed = claimedToday(userId, o.productId)
        return buildJsonObject {
            put("product", buildJsonObject {
                put("id", product.id)
                put("name", product.name)
                put("mainImage", product.mainImage)
                put("price", price)
            })
            put("vipPrice", o.vipPrice)
            put("originalPrice", price)
            put("discountPct", ((price - o.vipPrice) * 100 / price).toInt())
            put("savedAmount", price - o.vipPrice)
            put("benefitType", "coupon")
            put("couponId", o.couponId)
            put("couponName", o.couponName)
            put("couponMinAmount", o.couponMinAmount)
            put("couponOffAmount", o.couponOffAmount)
            put("validDays", o.validDays)
            put("effectiveExpireAt", expiry(o))
            put("claimedToday", claimed)
            put("claimable", !claimed)
            put("benefitDescription", "会员日${discountText(o)}券，每天限领一张")
        }
    }

    private fun claim(call: Call): JsonObject {
        val me = call.me
        val productId = call.params["productId"]?.toLongOrNull()
        val offer = vipDay.find { it.productId == productId } ?: fail(404, "该商品今日没有会员日优惠券")
        if (claimedToday(me.id, offer.productId)) fail(400, "今日已领取该商品的会员日优惠券")
        // One of the customer's coupons, which the quote prices and an order marks used.
        val coupons = server.user.coupons
        val coupon = UserCoupon(
            (coupons.maxOfOrNull { it.id } ?: 0L) + 1, me.id, offer.couponName, "full_off",
            offAmount = offer.couponOffAmount, minAmount = offer.couponMinAmount, expireTime = expiry(offer),
            productId = offer.productId, claimedOn = today(),
        )
        coupons += coupon
        return buildJsonObject {
            put("couponName", coupon.couponName)
            put("discount", discountText(offer))
            put("expireAt", coupon.expireTime)
            put("couponId", offer.couponId)
            put("couponMinAmount", offer.couponMinAmount)
            put("couponOffAmount", offer.couponOffAmount)
            put("validDays", offer.validDays)
            put("benefitType", "coupon")
        }
    }

    // ── AI customer service ─────────────────────────

    /** The FAQ whose question is asked, else the one with most keywords in the question. */
    private fun answer(question: String): JsonObject {
        if (question.isEmpty()) fail(400, "请输入问题")
        val exact = faqs.find { it.question == question }
        val byKeyword = faqs.map { faq ->
            faq to faq.keywords.orEmpty().split(',').map { it.trim() }.count { it.isNotEmpty() && it in question }
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
        val faq = exact ?: byKeyword
        faq?.let { it.hitCount++ }
        return buildJsonObject {
            put("matched", faq != null)
            put("question", question)
            put("answer", faq?.answer ?: "抱歉，这个问题我还答不上来，可以转人工客服为你处理。")
            put("faqId", faq?.id)
            put("confidence", if (exact != null) 100 else if (faq != null) 80 else 0)
        }
    }

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val REGISTERED = setOf("registered", "ordered", "rewarded")
        val ORDERED = setOf("ordered", "rewarded")
    }
}
