// Stand-in for the app's backend, for tests and local runs: not the real server.
// Cart changes (quantity, removal, selection guarded by the cart revision), the checkout quote
// (priced with the customer's coupons of UserArea), addresses (read only here), idempotent order
// creation with its result lookup, and the repurchase list built from the customer's orders (the
// one order list of OrderArea).
package com.syrania.youxiaojiang.shop.stubs

import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.SocketPolicy

@Serializable
class Address(
    val id: Long,
    val userId: Long,
    val name: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val street: String? = null,
    val detail: String,
    val isDefault: Boolean = false,
    val tag: String? = null,
)

@Serializable
class Freight(val amount: Double, val freeFrom: Double)

@Serializable
class CheckoutSeed(
    val addresses: List<Address>,
    val freight: Freight,
)

class CheckoutArea(private val server: StandInServer) {
    private val seed: CheckoutSeed = server.section("checkout")
    val addresses: MutableList<Address> = seed.addresses.toMutableList()
    /** The one order list, kept by the order area. */
    val orders: MutableList<Order> get() = server.orders.orders
    var freight: Freight = seed.freight

    /** When set, the next order/create commits the order and then drops the connection unanswered. */
    var loseNextCreateAnswer = false

    private class Quote(
        val userId: Long,
        val revision: String,
        val addressId: Long?,
        val userCouponId: Long?,
        val deliveryType: String,
        val expiresAt: Long,
    )

    private class Priced(
        val lines: List<Pair<CartRow, OrderLine>>,
        val goods: Double,
        val freight: Double,
        val discount: Double,
        val coupon: UserCoupon?,
    ) {
        val total get() = money(goods + freight - discount)
    }

    private val quotes = mutableMapOf<String, Quote>()
    private val random = SecureRandom()
    private val rows get() = server.cart.rows

    init {
        server.post("api/v2/cart/update") { call ->
            val row = myRow(call.me.id, call.long("id") ?: fail(400, "缺少购物车项目"))
            val quantity = call.long("quantity")?.toInt() ?: fail(400, "缺少数量")
            if (quantity !in 1..99) fail(400, "数量需在 1-99 之间")
            if (quantity > skuOf(row).stock) fail(400, "库存不足")
            row.quantity = quantity
            revision(call.me.id)
        }
        server.post("api/v2/cart/delete") { call ->
            val ids = call.longs("ids")
            if (ids.isEmpty()) fail(400, "请选择要删除的商品")
            ids.forEach { myRow(call.me.id, it) }
            rows.removeAll { it.userId == call.me.id && it.id in ids }
            revision(call.me.id)
        }
        // The whole selection is replaced, and only against the revision the client last saw.
        server.post("api/v2/cart/selection") { call ->
            val me = call.me.id
            if (call.text("expectedRevision") != server.cart.revisionOf(me)) fail(409, "购物车已变化，请刷新后重试")
            val ids = call.longs("selectedIds").toSet()
            ids.forEach { myRow(me, it) }
            rows.filter { it.userId == me }.forEach { it.selected = it.id in ids }
            revision(me)
        }
        server.get("api/v2/addresses") { call -> JsonArray(addresses.filter { it.userId == call.me.id }.map { server.address.dto(it) }) }
        server.post("api/v2/orders/quote") { call -> quote(call) }
        server.raw("POST", "api/v2/orders/create", public = false) { call -> create(call) }
        server.get("api/v2/orders/create/result") { call ->
            val key = call.query("idempotencyKey") ?: fail(400, "缺少请求号")
            orderCreated(orders.find { it.userId == call.me.id && it.idempotencyKey == key } ?: fail(404, "该请求号没有已创建的订单"))
        }
        server.get("api/v2/yxj/p1/repurchase") { call -> repurchase(call.me.id) }
    }

    private fun quote(call: Call): JsonObject {
        val me = call.me.id
        val addressId = call.long("addressId")
        val couponId = call.long("userCouponId")
        val deliveryType = call.text("deliveryType")?.ifBlank { null } ?: fail(400, "缺少配送方式")
        if (call.text("payMethod") != "cod") fail(400, "仅支持货到付款")
        if (addressId != null) myAddress(me, addressId)
        val priced = price(me, couponId)
        val revision = sha256("${server.cart.revisionOf(me)}|$addressId|$couponId|$deliveryType|${priced.total}")
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expiresAt = System.currentTimeMillis() + QUOTE_TTL_MS
        quotes[token] = Quote(me, revision, addressId, couponId, deliveryType, expiresAt)
        return buildJsonObject {
            put("quoteToken", token)
            put("revision", revision)
            put("expiresAt", java.time.Instant.ofEpochMilli(expiresAt).toString())
            put("items", JsonArray(priced.lines.map { (row, line) ->
                buildJsonObject {
                    put("cartItemId", row.id)
                    put("productId", line.productId)
                    put("skuId", line.skuId)
                    put("productName", line.productName)
                    put("specName", line.specName)
                    put("image", line.image)
                    put("unitPrice", line.price)
                    put("quantity", line.quantity)
                    put("subtotal", money(line.price * line.quantity))
                }
            }))
            put("goodsAmount", priced.goods)
            put("freightAmount", priced.freight)
            put("discountAmount", priced.discount)
            put("totalAmount", priced.total)
            put("userCouponId", priced.coupon?.id)
            put("couponName", priced.coupon?.couponName)
            put("payMethod", "cod")
            put("deliveryType", deliveryType)
            // No promotion runs in the stand-in.
            put("promotionId", JsonNull)
            put("promotionName", JsonNull)
            put("promotionAmount", 0.0)
        }
    }

    /** Creates the order once per idempotency key; a repeated key answers with the same order. */
    private fun create(call: Call): okhttp3.mockwebserver.MockResponse {
        val me = call.me.id
        val key = call.header("Idempotency-Key") ?: fail(400, "缺少请求号")
        if (call.text("idempotencyKey") != key) fail(400, "请求号不一致")
        orders.find { it.userId == me && it.idempotencyKey == key }?.let { return StandInServer.ok(orderCreated(it)) }
        val quote = quotes[call.text("quoteToken")]?.takeIf { it.userId == me } ?: fail(400, "报价已失效，请重新确认")
        if (quote.expiresAt < System.currentTimeMillis()) fail(400, "报价已过期，请重新确认")
        val addressId = call.long("addressId") ?: fail(400, "请选择收货地址")
        val couponId = call.long("userCouponId")
        if (call.text("quoteRevision") != quote.revision || addressId != quote.addressId ||
            couponId != quote.userCouponId || call.text("deliveryType") != quote.deliveryType
        ) fail(400, "订单与报价不一致，请重新确认")
        val address = myAddress(me, addressId)
        val priced = price(me, couponId)
        val now = sha256("${server.cart.revisionOf(me)}|$addressId|$couponId|${quote.deliveryType}|${priced.total}")
        if (now != quote.revision) fail(409, "购物车或价格已变化，请重新确认")
        val id = (orders.maxOfOrNull { it.id } ?: 60000L) + 1
        val order = Order(
            id, me, "YXJ%d%06d".format(System.currentTimeMillis() / 1000, id % 1_000_000), "pending",
            freightAmount = priced.freight, discountAmount = priced.discount,
            receiverName = address.name, receiverPhone = address.phone, receiverAddr = address.oneLine(),
            remark = call.text("remark").orEmpty().take(200), createTime = now(), deliveryMode = quote.deliveryType,
            items = priced.lines.mapIndexed { i, (_, l) ->
                OrderLine(id * 100 + i + 1, l.productId, l.skuId, l.productName, l.specName, l.image, l.price, l.quantity)
            },
            timeline = mutableListOf(TraceEvent(now(), "订单已提交")),
            addressId = addressId, userCouponId = couponId, idempotencyKey = key,
        )
        orders += order
        priced.coupon?.used = true
        rows.removeAll { row -> priced.lines.any { it.first === row } }
        quotes.values.removeAll { it.userId == me }
        if (loseNextCreateAnswer) {
            loseNextCreateAnswer = false
            return okhttp3.mockwebserver.MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        return StandInServer.ok(orderCreated(order))
    }

    private fun price(userId: Long, couponId: Long?): Priced {
        val lines = rows.filter { it.userId == userId && it.selected }.map { row ->
            val product = server.products.first { it.id == row.productId }
            val sku = skuOf(row)
            row to OrderLine(0, product.id, sku.id, product.name, sku.spec, product.mainImage, sku.price, row.quantity)
        }
        if (lines.isEmpty()) fail(400, "请选择要结算的商品")
        val goods = money(lines.sumOf { it.second.price * it.second.quantity })
        val coupon = couponId?.let { id ->
            server.user.coupons.find { it.id == id && it.userId == userId && !it.used } ?: fail(400, "优惠券不可用")
        }
        if (coupon != null && goods < (coupon.minAmount ?: 0.0)) fail(400, "未满足优惠券使用门槛")
        val discount = when {
            coupon == null -> 0.0
            coupon.type == "discount" -> money(goods * (1 - (coupon.discountRate ?: 1.0)))
            else -> money(minOf(coupon.offAmount ?: 0.0, goods))
        }
        val freightAmount = if (goods >= freight.freeFrom) 0.0 else freight.amount
        return Priced(lines, goods, freightAmount, discount, coupon)
    }

    private fun repurchase(userId: Long): JsonArray {
        val mine = orders.filter { it.userId == userId && it.status != "cancelled" }.sortedBy { it.createTime }
        val byProduct = mine.flatMap { order -> order.items.map { order to it } }.groupBy { it.second.productId }
        return JsonArray(byProduct.map { (productId, bought) ->
            val (lastOrder, last) = bought.last()
            val product = server.products.find { it.id == productId }
            val totalQty = bought.sumOf { it.second.quantity }
            val orderCount = bought.map { it.first.id }.distinct().size
            buildJsonObject {
                put("productId", productId)
                put("productName", product?.name ?: last.productName)
                put("lastImageUrl", last.image)
                put("currentMainImage", product?.mainImage)
                put("productStatus", if (product != null) "on" else "off")
                put("lastPrice", last.price)
                put("currentMinPrice", product?.skus?.minOf { it.price })
                put("totalQty", totalQty)
                put("orderCount", orderCount)
                put("lastBuyTime", lastOrder.createTime)
                put("suggestQty", totalQty / orderCount)
            }
        })
    }

    private fun revision(userId: Long): JsonElement = buildJsonObject { put("revision", server.cart.revisionOf(userId)) }

    private fun orderCreated(order: Order): JsonElement = buildJsonObject {
        put("id", order.id)
        put("orderNo", order.orderNo)
        put("status", order.status)
        put("totalAmount", order.totalAmount)
    }

    private fun myRow(userId: Long, id: Long): CartRow =
        rows.find { it.id == id && it.userId == userId } ?: fail(404, "购物车中没有该商品")

    private fun myAddress(userId: Long, id: Long): Address =
        addresses.find { it.id == id && it.userId == userId } ?: fail(400, "收货地址不存在")

    private fun skuOf(row: CartRow): Sku =
        server.products.first { it.id == row.productId }.skus.first { it.id == row.skuId }

    private companion object {
        const val QUOTE_TTL_MS = 15 * 60 * 1000L
        fun money(value: Double): Double = Math.round(value * 100) / 100.0
    }
}

private fun Call.long(name: String): Long? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull

private fun Call.longs(name: String): List<Long> =
    (body[name] as? JsonArray)?.map { (it as? JsonPrimitive)?.longOrNull ?: fail(400, "编号格式错误") } ?: emptyList()
