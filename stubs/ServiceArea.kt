// Stand-in for the app's backend, for tests and local runs: not the real server.
// Home services: categories; a customer's service orders, created once per idempotency key from a
// saved address and uploaded photos; the operator steps that move an order along (quote offered,
// in progress, done with the cash the provider reports), each pushed as a service_status frame on
// the chat socket; the customer's quote confirmation, acceptance (cash on delivery) and cancel.
// Bucket recycling (submit, mine) and the image upload shared by every area.
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartReader

@Serializable
class ServiceCategory(
    val id: Long,
    val name: String,
    val icon: String? = null,
    val subtitle: String? = null,
    val priceMode: String = "fixed",
    val basePrice: Double = 0.0,
    val slaMinutes: Int? = null,
)

@Serializable
class Provider(val name: String, val phone: String)

@Serializable
class ServiceOrder(
    val id: Long,
    val serviceNo: String,
    val userId: Long,
    var status: String,
    val categoryId: Long,
    val categoryName: String,
    val priceMode: String,
    val basePrice: Double,
    val contactName: String,
    val contactPhone: String,
    val serviceAddress: String,
    val demandDesc: String,
    val photos: String = "",
    var quotedAmount: Double? = null,
    var partsAmount: Double = 0.0,
    var laborAmount: Double = 0.0,
    var totalAmount: Double = 0.0,
    val payMethod: String = "cod",
    val codFlag: Boolean = true,
    var codCollectionStatus: String? = null,
    var codReportedAmount: Double? = null,
    var codReportedAt: String? = null,
    var codConfirmedAmount: Double? = null,
    var codConfirmedAt: String? = null,
    var codCollected: Boolean = false,
    var codCollectedAt: String? = null,
    var providerName: String? = null,
    var providerPhone: String? = null,
    var acceptedAt: String? = null,
    var servingAt: String? = null,
    var finishedAt: String? = null,
    var doneAt: String? = null,
    var cancelReason: String? = null,
    val createTime: String,
    val idempotencyKey: String? = null,
    val requestFingerprint: String? = null,
)

@Serializable
class BucketRecycle(
    val id: Long,
    val recycleNo: String,
    val userId: Long,
    val contactName: String,
    val contactPhone: String,
    val address: String,
    val bucketCount: Int,
    val bucketType: String,
    val remark: String = "",
    var status: String = "pending",
    val createTime: String,
)

@Serializable
class ServiceSeed(
    val categories: List<ServiceCategory>,
    val provider: Provider,
    val orders: List<ServiceOrder>,
    val buckets: List<BucketRecycle>,
)

class ServiceArea(private val server: StandInServer) {
    private val seed: ServiceSeed = server.section("services")
    val categories = seed.categories
    val orders: MutableList<ServiceOrder> = seed.orders.toMutableList()
    val buckets: MutableList<BucketRecycle> = seed.buckets.toMutableList()

    /**
     * The image URLs each customer has uploaded, by user id. api/v2/upload/image here is the stand-in's
     * one upload route: any area that takes photos "uploaded first" checks them against this.
     */
    val uploadedImages = mutableMapOf<Long, MutableList<String>>()

    init {
        server.get("api/v2/services/categories") { JsonArray(categories.map { it.toJson() }) }
        server.get("api/v2/services/mine") { call ->
            val status = call.query("status")?.ifBlank { null }
            JsonArray(orders.filter { it.userId == call.me.id && (status == null || it.status == status) }
                .sortedByDescending { it.id }.map(::dto))
        }
        server.get("api/v2/services/{id}") { call ->
            val order = own(call)
            buildJsonObject { put("order", dto(order)); put("items", items(order)) }
        }
        server.post("api/v2/services/create") { call -> dto(create(call)) }
        server.post("api/v2/services/{id}/confirm-quote") { call ->
            val order = own(call)
            if (order.status != "quoted") fail(400, "当前状态无需确认报价")
            order.status = "servicing"
            order.servingAt = now()
            buildJsonObject { put("id", order.id); put("status", order.status) }
        }
        server.post("api/v2/services/{id}/confirm-done") { call ->
            val order = own(call)
            if (order.status != "to_accept") fail(400, "服务尚未完工，暂不能验收")
            val amount = (call.body["confirmedAmount"] as? JsonPrimitive)?.content?.toBigDecimalOrNull()
            if (order.codFlag) {
                if (order.codCollectionStatus != "driver_reported") fail(400, "师傅尚未申报实收金额")
                val reported = order.codReportedAmount?.toBigDecimal()
                if (amount == null || reported == null || amount.compareTo(reported) != 0) fail(400, "确认金额与师傅申报不一致")
                order.codCollectionStatus = "customer_confirmed"
                order.codConfirmedAmount = amount.toDouble()
                order.codConfirmedAt = now()
                order.codCollected = true
                order.codCollectedAt = order.codConfirmedAt
            }
            order.status = "done"
            order.doneAt = now()
            dto(order)
        }
        server.post("api/v2/services/{id}/cancel") { call ->
            val order = own(call)
            val reason = call.text("reason")?.trim().orEmpty()
            if (reason.length < 2) fail(400, "请填写取消原因")
            if (order.status !in CANCELABLE) fail(400, "当前状态不可取消")
            order.status = "canceled"
            order.cancelReason = reason
            buildJsonObject { put("id", order.id); put("status", order.status) }
        }
        server.get("api/v2/wxmall/bucket-recycle/mine") { call ->
            JsonArray(buckets.filter { it.userId == call.me.id }.sortedByDescending { it.id }
                .map { JsonObject(it.toJson().jsonObject - "userId") })
        }
        server.post("api/v2/wxmall/bucket-recycle/submit") { call ->
            val name = call.text("contactName")?.trim().orEmpty()
            val phone = call.text("contactPhone")?.trim().orEmpty()
            val address = call.text("address")?.trim().orEmpty()
            val type = call.text("bucketType")?.trim().orEmpty()
            val count = (call.body["bucketCount"] as? JsonPrimitive)?.intOrNull ?: 0
            if (name.isEmpty() || !phone.matches(Regex("1[3-9]\\d{9}"))) fail(400, "请填写联系人和正确的手机号")
            if (address.isEmpty()) fail(400, "请填写回收地址")
            if (type.isEmpty() || count !in 1..999) fail(400, "请选择桶类型和数量")
            val id = (buckets.maxOfOrNull { it.id } ?: 0L) + 1
            val record = BucketRecycle(id, "BR$id", call.me.id, name, phone, address, count, type,
                call.text("remark")?.trim().orEmpty(), createTime = now())
            buckets += record
            buildJsonObject { put("id", record.id); put("recycleNo", record.recycleNo) }
        }
        server.post("api/v2/upload/image") { call ->
            val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
                ?.ifBlank { null } ?: fail(400, "请以 multipart 上传图片")
            var bytes = 0L
            var type: String? = null
            MultipartReader(call.request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    when {
                        "name=\"file\"" in disposition -> bytes = part.body.readByteArray().size.toLong()
                        "name=\"type\"" in disposition -> type = part.body.readUtf8()
                    }
                }
            }
            if (bytes == 0L) fail(400, "图片内容为空")
            val mine = uploadedImages.getOrPut(call.me.id) { mutableListOf() }
            val url = "https://media.example/uploads/${type ?: "image"}/${call.me.id}-${mine.size + 1}.jpg"
            mine += url
            buildJsonObject { put("url", url) }
        }
    }

    /** Operator step "quote offered": the provider quotes parts and labour on site. */
    fun offerQuote(serviceId: Long, parts: Double, labor: Double) = step(serviceId) { order ->
        if (order.priceMode != "quote" || order.status !in CANCELABLE) fail(400, "该服务单不能报价")
        assign(order)
        order.partsAmount = parts
        order.laborAmount = labor
        order.quotedAmount = parts + labor
        order.totalAmount = parts + labor
        order.status = "quoted"
        "师傅已报价 ¥${order.totalAmount}，请确认后继续作业"
    }

    /** Operator step "in progress": a fixed-price order's provider starts the work. */
    fun startWork(serviceId: Long) = step(serviceId) { order ->
        if (order.priceMode == "quote" || order.status !in CANCELABLE) fail(400, "该服务单不能开工")
        assign(order)
        order.status = "servicing"
        order.servingAt = now()
        "师傅正在为您服务"
    }

    /** Operator step "done": work finished and the cash the provider says he received. */
    fun finishWork(serviceId: Long, reportedCash: Double? = null) = step(serviceId) { order ->
        if (order.status != "servicing") fail(400, "服务尚未开工")
        order.status = "to_accept"
        order.finishedAt = now()
        if (order.codFlag) {
            order.codCollectionStatus = "driver_reported"
            order.codReportedAmount = reportedCash ?: order.totalAmount
            order.codReportedAt = order.finishedAt
        }
        "服务已完工，请验收"
    }

    /**
     * Runs an operator step on [serviceId] and pushes its text to the customer's sockets.
     * From the console: "service <id> quote <parts> <labor>", "service <id> start",
     * "service <id> finish [cash]".
     */
    fun operator(args: List<String>): String = runCatching {
        val id = args[0].toLong()
        when (args[1]) {
            "quote" -> offerQuote(id, args[2].toDouble(), args[3].toDouble())
            "start" -> startWork(id)
            "finish" -> finishWork(id, args.getOrNull(2)?.toDouble())
            else -> error("usage")
        }
        "service $id is now ${orders.first { it.id == id }.status}"
    }.getOrElse { (it as? Fail)?.message ?: "usage: service <id> quote <parts> <labor> | start | finish [cash]" }

    private fun step(serviceId: Long, change: (ServiceOrder) -> String) {
        val (userId, text) = synchronized(server.lock) {
            val order = orders.find { it.id == serviceId } ?: fail(404, "服务单不存在")
            order.userId to change(order)
        }
        server.chat.pushServiceStatus(userId, serviceId, text)
    }

    private fun assign(order: ServiceOrder) {
        if (order.providerName == null) {
            order.providerName = seed.provider.name
            order.providerPhone = seed.provider.phone
            order.acceptedAt = now()
        }
    }

    private fun create(call: Call): ServiceOrder {
        val me = call.me
        val key = call.header("Idempotency-Key")?.takeIf { it.matches(Regex("[A-Za-z0-9._:-]{8,96}")) }
            ?: fail(400, "缺少幂等键")
        val categoryId = (call.body["categoryId"] as? JsonPrimitive)?.longOrNull
        val addressId = (call.body["addressId"] as? JsonPrimitive)?.longOrNull
        val demand = call.text("demandDesc")?.trim().orEmpty()
        val photos = runCatching { call.body["photos"]?.jsonArray?.map { (it as JsonPrimitive).content } }
            .getOrNull() ?: emptyList()
        val fingerprint = listOf(categoryId, addressId, demand, photos.joinToString(",")).joinToString("|")
        orders.find { it.userId == me.id && it.idempotencyKey == key }?.let { earlier ->
            if (earlier.requestFingerprint != fingerprint) fail(409, "幂等键已用于其它请求")
            return earlier
        }
        val category = categories.find { it.id == categoryId } ?: fail(400, "服务类型不存在")
        val address = server.checkout.addresses.find { it.id == addressId && it.userId == me.id }
            ?: fail(400, "上门地址不存在")
        if (demand.isEmpty() || demand.length > 1000) fail(400, "请描述服务需求")
        if (photos.size > 9 || !uploadedImages[me.id].orEmpty().containsAll(photos)) fail(400, "图片须先上传")
        val id = (orders.maxOfOrNull { it.id } ?: 0L) + 1
        val fixed = category.priceMode != "quote"
        val order = ServiceOrder(
            id, "SV$id", me.id, "created", category.id, category.name, category.priceMode, category.basePrice,
            address.name, address.phone,
            listOfNotNull(address.province, address.city, address.district, address.street, address.detail).joinToString(""),
            demand, photos.joinToString(","), totalAmount = if (fixed) category.basePrice else 0.0,
            createTime = now(), idempotencyKey = key, requestFingerprint = fingerprint,
        )
        orders += order
        return order
    }

    private fun own(call: Call): ServiceOrder =
        orders.find { it.id.toString() == call.params["id"] && it.userId == call.me.id } ?: fail(404, "服务单不存在")

    private fun dto(order: ServiceOrder): JsonElement =
        JsonObject(order.toJson().jsonObject - "userId" - "idempotencyKey" - "requestFingerprint")

    private fun items(order: ServiceOrder): JsonElement = JsonArray(
        if (order.priceMode != "quote") listOf(item(1, "service", order.categoryName, order.basePrice))
        else if (order.quotedAmount == null) emptyList()
        else listOf(item(1, "parts", "配件", order.partsAmount), item(2, "labor", "人工", order.laborAmount)),
    )

    private fun item(id: Long, type: String, name: String, price: Double) = buildJsonObject {
        put("id", id); put("type", type); put("name", name); put("quantity", 1); put("price", price); put("subtotal", price)
    }

    private companion object {
        /** The statuses a customer may still cancel in (before work starts, or declining a quote). */
        val CANCELABLE = setOf("created", "dispatching", "accepted", "quoted")
    }
}
