// Stand-in for the app's backend, for tests and local runs: not the real server.
// Orders and after-sales: each customer's orders with their timeline and logistics trace, cancel
// and confirm receipt moving an order through its statuses, driver rating and product review once
// delivered, after-sale applications (one per idempotency key, photos uploaded first, by the
// services area's upload), ship-back. The one order list: checkout and completed group buys add theirs.
package com.syrania.youxiaojiang.shop.stubs

import java.math.BigDecimal
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

@Serializable
class OrderLine(
    val id: Long,
    val productId: Long,
    val skuId: Long,
    val productName: String,
    val specName: String,
    val image: String? = null,
    val price: Double,
    val quantity: Int,
)

@Serializable
class TraceEvent(val time: String, val title: String = "", val desc: String = "", val location: String = "")

@Serializable
class Order(
    val id: Long,
    val userId: Long,
    val orderNo: String,
    var status: String,
    val payMethod: String = "cod",
    var payTime: String? = null,
    val freightAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val receiverName: String,
    val receiverPhone: String,
    val receiverAddr: String,
    val remark: String = "",
    val createTime: String,
    val shipTime: String? = null,
    val deliveryMode: String = "delivery",
    val logisticsCompany: String? = null,
    val logisticsNo: String? = null,
    val items: List<OrderLine>,
    val timeline: MutableList<TraceEvent> = mutableListOf(),
    val traces: List<TraceEvent> = emptyList(),
    var driverStars: Int? = null,
    var review: String? = null,
    val addressId: Long? = null,
    val userCouponId: Long? = null,
    val idempotencyKey: String? = null,
) {
    val goodsAmount: Double get() = cents(items.sumOf { it.price * it.quantity })
    val totalAmount: Double get() = cents(goodsAmount + freightAmount - discountAmount)
}

private fun cents(value: Double): Double = Math.round(value * 100) / 100.0

/** The one-line receiver address an order keeps of a saved address. */
fun Address.oneLine(): String = listOfNotNull(province, city, district, street, detail).joinToString("")

@Serializable
class Exchange(
    var status: String,
    val replacementProductName: String,
    val replacementSpec: String,
    val quantity: Int,
    var logisticsNo: String? = null,
    var dispatchedAt: String? = null,
    var deliveredAt: String? = null,
)

@Serializable
class AfterSale(
    val id: Long,
    val userId: Long,
    val refundNo: String,
    val orderId: Long,
    val orderItemId: Long,
    val quantity: Int,
    val type: String,
    val amount: String,
    val reason: String,
    val description: String = "",
    val images: List<String> = emptyList(),
    var status: String = "pending",
    var merchantReply: String? = null,
    var returnAddress: String? = null,
    var returnLogisticsCompany: String? = null,
    var logisticsNo: String? = null,
    var exchangeFulfillment: Exchange? = null,
    var refundTime: String? = null,
    val createTime: String,
    var updateTime: String? = null,
    val idempotencyKey: String? = null,
)

class OrderArea(private val server: StandInServer) {
    val orders: MutableList<Order> = server.section<List<Order>>("orders").toMutableList()
    val afterSales: MutableList<AfterSale> = server.section<List<AfterSale>>("afterSales").toMutableList()

    /** Every Idempotency-Key an apply request carried, in arrival order. */
    val applyKeys = mutableListOf<String>()

    /** The next apply is stored but its answer is lost (HTTP 503), as when the line drops. */
    var loseNextApplyAnswer = false

    init {
        server.get("api/v2/orders") { call ->
            val status = call.query("status")?.ifBlank { null }
            JsonArray(orders.filter { it.userId == call.me.id && (status == null || it.status == status) }
                .sortedByDescending { it.createTime }.map(::row))
        }
        server.get("api/v2/orders/{id}") { call -> row(mine(call, "id")) }
        server.get("api/v2/orders/{id}/timeline") { call -> JsonArray(mine(call, "id").timeline.map { it.toJson() }) }
        server.get("api/v2/logistics/trace/{orderId}") { call ->
            val order = mine(call, "orderId")
            buildJsonObject {
                put("company", order.logisticsCompany)
                put("trackingNo", order.logisticsNo)
                put("traces", JsonArray(order.traces.map { it.toJson() }))
            }
        }
        server.post("api/v2/orders/{id}/cancel") { call ->
            val order = mine(call, "id")
            if (order.status !in CANCELLABLE) fail(400, "订单已进入配送，不能取消")
            order.status = "cancelled"
            order.timeline += TraceEvent(now(), "订单已取消", call.text("reason").orEmpty())
            row(order)
        }
        server.post("api/v2/orders/{id}/confirm") { call ->
            val order = mine(call, "id")
            if (order.status != "delivered") fail(400, "订单尚未送达，不能确认收货")
            if (order.payMethod == "cod" && order.payTime == null) fail(400, "货款尚未核验，暂不能确认收货")
            order.status = "completed"
            order.timeline += TraceEvent(now(), "已确认收货")
            row(order)
        }
        server.get("api/v2/yxj/driver-rating/order/{orderId}") { call ->
            val order = mine(call, "orderId")
            buildJsonObject {
                put("ratable", order.status in RECEIVED)
                put("rated", order.driverStars != null)
                put("stars", order.driverStars ?: 0)
            }
        }
        server.post("api/v2/yxj/driver-rating/submit") { call ->
            val order = mineById(call, call.body["orderId"]?.jsonPrimitive?.longOrNull)
            if (order.status !in RECEIVED) fail(400, "送达后才能评价司机")
            if (order.driverStars != null) fail(409, "已评价过本单司机")
            val stars = call.body["stars"]?.jsonPrimitive?.intOrNull?.takeIf { it in 1..5 } ?: fail(400, "评分须为 1-5 星")
            order.driverStars = stars
            buildJsonObject { put("orderId", order.id); put("stars", stars) }
        }
        server.get("api/v2/wxmall/orders/{id}/review") { call ->
            val order = mine(call, "id")
            buildJsonObject {
                put("reviewable", order.status in RECEIVED && order.review == null)
                put("reviewed", order.review != null)
            }
        }
        server.post("api/v2/wxmall/reviews") { call ->
            val order = mineById(call, call.body["orderId"]?.jsonPrimitive?.longOrNull)
            if (order.status !in RECEIVED) fail(400, "送达后才能评价商品")
            if (order.review != null) fail(409, "已评价过本单商品")
            order.review = call.text("content")?.trim()?.ifBlank { null } ?: fail(400, "请填写评价内容")
            buildJsonObject { put("orderId", order.id) }
        }

        server.get("api/v2/refunds/customer") { call ->
            JsonArray(afterSales.filter { it.userId == call.me.id }.sortedByDescending { it.id }.map(::dto))
        }
        server.get("api/v2/refunds/customer/{id}") { call -> dto(afterSale(call)) }
        server.get("api/v2/refunds/customer/order-items/{itemId}") { call ->
            val (order, line) = line(call, call.params["itemId"]?.toLongOrNull())
            val allowed = allowedTypes(order)
            buildJsonObject {
                put("orderId", order.id)
                put("orderNo", order.orderNo)
                put("orderStatus", order.status)
                put("orderItemId", line.id)
                put("productName", line.productName)
                put("specName", line.specName)
                put("productImage", line.image)
                put("purchasedQuantity", line.quantity)
                put("availableQuantity", available(line))
                put("unitPrice", line.price)
                put("remainingRefundAmount", remaining(line))
                put("allowedTypes", JsonArray(allowed.map(::JsonPrimitive)))
                put("capabilityMessage", when {
                    allowed.isEmpty() -> "订单当前状态不可申请售后"
                    available(line) == 0 -> "该商品已全部申请售后"
                    else -> null
                })
            }
        }
        server.raw("POST", "api/v2/refunds/customer/apply", public = false) { call ->
            val answer = dto(apply(call))
            if (loseNextApplyAnswer) {
                loseNextApplyAnswer = false
                MockResponse().setResponseCode(503)
            } else {
                StandInServer.ok(answer)
            }
        }
        server.post("api/v2/refunds/customer/{id}/ship-back") { call ->
            val record = afterSale(call)
            if (!canShipBack(record)) fail(400, "当前售后无需寄回商品")
            val company = call.text("logisticsCompany")?.trim().orEmpty()
            val number = call.text("logisticsNo")?.trim().orEmpty()
            if (company.isEmpty() || number.isEmpty()) fail(400, "请填写物流公司和运单号")
            record.returnLogisticsCompany = company
            record.logisticsNo = number
            record.status = "returning"
            record.updateTime = now()
            dto(record)
        }
    }

    /** Puts an order into [status], as the merchant and the driver move it along. */
    fun setStatus(orderId: Long, status: String) = synchronized(server.lock) {
        orders.first { it.id == orderId }.status = status
    }

    private fun row(order: Order): JsonObject = buildJsonObject {
        put("order", buildJsonObject {
            put("id", order.id)
            put("orderNo", order.orderNo)
            put("status", order.status)
            put("goodsAmount", order.goodsAmount)
            put("freightAmount", order.freightAmount)
            put("discountAmount", order.discountAmount)
            put("totalAmount", order.totalAmount)
            put("payMethod", order.payMethod)
            put("payTime", order.payTime)
            put("receiverName", order.receiverName)
            put("receiverPhone", order.receiverPhone)
            put("receiverAddr", order.receiverAddr)
            put("remark", order.remark)
            put("createTime", order.createTime)
            put("shipTime", order.shipTime)
            put("deliveryMode", order.deliveryMode)
            put("logisticsCompany", order.logisticsCompany)
            put("logisticsNo", order.logisticsNo)
        })
        put("items", JsonArray(order.items.map { it.toJson() }))
        put("canCustomerCancel", order.status in CANCELLABLE)
        put("cancelBlockReason", if (order.status in CANCELLABLE) null else "订单已进入配送或已结束，不能取消")
        val afterSaleOpen = allowedTypes(order).isNotEmpty() && order.items.any { available(it) > 0 }
        put("canApplyAfterSale", afterSaleOpen)
        put("afterSaleBlockReason", when {
            afterSaleOpen -> null
            allowedTypes(order).isEmpty() -> "订单当前状态不可申请售后"
            else -> "商品已全部申请售后"
        })
    }

    private fun dto(record: AfterSale): JsonObject {
        val order = orders.first { it.id == record.orderId }
        val line = order.items.first { it.id == record.orderItemId }
        return buildJsonObject {
            put("id", record.id)
            put("refundNo", record.refundNo)
            put("orderId", order.id)
            put("orderNo", order.orderNo)
            put("orderItemId", line.id)
            put("productName", line.productName)
            put("specName", line.specName)
            put("productImage", line.image)
            put("purchasedQuantity", line.quantity)
            put("refundQuantity", record.quantity)
            put("type", record.type)
            put("refundAmount", BigDecimal(record.amount))
            put("reason", record.reason)
            put("description", record.description)
            put("status", record.status)
            put("merchantReply", record.merchantReply)
            put("returnAddress", record.returnAddress)
            put("returnLogisticsCompany", record.returnLogisticsCompany)
            put("logisticsNo", record.logisticsNo)
            put("canShipBack", canShipBack(record))
            put("exchangeFulfillment", record.exchangeFulfillment?.toJson() ?: JsonNull)
            put("refundTime", record.refundTime)
            put("createTime", record.createTime)
            put("updateTime", record.updateTime)
        }
    }

    private fun apply(call: Call): AfterSale {
        val me = call.me
        val key = call.header("Idempotency-Key")?.trim()?.ifBlank { null } ?: fail(400, "缺少幂等键")
        applyKeys += key
        val body = call.body
        val itemId = body["orderItemId"]?.jsonPrimitive?.longOrNull
        val quantity = body["quantity"]?.jsonPrimitive?.intOrNull ?: fail(400, "缺少数量")
        val amount = body["amount"]?.jsonPrimitive?.content?.toBigDecimalOrNull() ?: fail(400, "缺少金额")
        // A repeated key answers with the application it created; a different request under it is refused.
        afterSales.find { it.userId == me.id && it.idempotencyKey == key }?.let { earlier ->
            val same = earlier.orderItemId == itemId && earlier.quantity == quantity &&
                BigDecimal(earlier.amount).compareTo(amount) == 0 && earlier.type == call.text("type") &&
                earlier.reason == call.text("reason")?.trim()
            if (!same) fail(409, "幂等键已用于另一笔申请")
            return earlier
        }
        val (order, line) = line(call, itemId)
        val type = call.text("type")?.takeIf { it in allowedTypes(order) } ?: fail(400, "该商品不支持此售后类型")
        if (quantity !in 1..available(line)) fail(400, "申请数量超出可申请数量")
        if (amount.signum() <= 0 || amount.scale() > 2 || amount > remaining(line)) fail(400, "申请金额无效")
        val reason = call.text("reason")?.trim()?.takeIf { it.length in 1..200 } ?: fail(400, "请填写售后原因")
        val description = call.text("description").orEmpty()
        if (description.length > 500) fail(400, "说明过长")
        val images = body["images"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        if (images.size > 6) fail(400, "图片最多 6 张")
        if (!server.services.uploadedImages[me.id].orEmpty().containsAll(images)) fail(400, "图片须先上传")
        val id = (afterSales.maxOfOrNull { it.id } ?: 6000L) + 1
        return AfterSale(
            id = id, userId = me.id, refundNo = "RF$id", orderId = order.id, orderItemId = line.id,
            quantity = quantity, type = type, amount = amount.toPlainString(), reason = reason,
            description = description, images = images, createTime = now(), idempotencyKey = key,
        ).also { afterSales += it }
    }

    private fun mine(call: Call, param: String): Order = mineById(call, call.params[param]?.toLongOrNull())

    private fun mineById(call: Call, id: Long?): Order =
        orders.find { it.id == id && it.userId == call.me.id } ?: fail(404, "订单不存在")

    private fun afterSale(call: Call): AfterSale {
        val id = call.params["id"]?.toLongOrNull()
        return afterSales.find { it.id == id && it.userId == call.me.id } ?: fail(404, "售后记录不存在")
    }

    private fun line(call: Call, itemId: Long?): Pair<Order, OrderLine> {
        for (order in orders.filter { it.userId == call.me.id }) {
            order.items.find { it.id == itemId }?.let { return order to it }
        }
        fail(404, "订单商品不存在")
    }

    private fun allowedTypes(order: Order): List<String> = when (order.status) {
        in NOT_SHIPPED -> listOf("refund_only")
        in SHIPPED -> listOf("refund_only", "return_refund", "exchange")
        else -> emptyList()
    }

    private fun active(line: OrderLine) =
        afterSales.filter { it.orderItemId == line.id && it.status !in setOf("rejected", "cancelled") }

    private fun available(line: OrderLine): Int = line.quantity - active(line).sumOf { it.quantity }

    private fun remaining(line: OrderLine): BigDecimal =
        BigDecimal.valueOf(line.price).multiply(BigDecimal(line.quantity))
            .subtract(active(line).fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.amount) })
            .setScale(2)

    private fun canShipBack(record: AfterSale) =
        record.status == "approved" && record.type != "refund_only" && record.logisticsNo == null

    private companion object {
        val CANCELLABLE = setOf("pending", "pending_audit", "paid", "confirmed")
        val NOT_SHIPPED = setOf("paid", "confirmed")
        val SHIPPED = setOf("shipping", "shipped", "picked_up", "delivering", "delivered", "completed", "done")
        val RECEIVED = setOf("delivered", "completed", "done")
    }
}
