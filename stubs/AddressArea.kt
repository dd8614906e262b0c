// Stand-in for the app's backend, for tests and local runs: not the real server.
// Address writes over the checkout area's address list (which serves GET api/v2/addresses):
// save for add (idempotent per clientRequestId) and edit, at most one default per customer, and
// removal. Service positions are kept here, as the shared Address rows have no coordinates; the
// list serves them through [dto].
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Serializable
class AddressPosition(val id: Long, val latitude: Double, val longitude: Double)

class AddressArea(private val server: StandInServer) {
    private val addresses get() = server.checkout.addresses

    /** Address id to its recorded service position (latitude, longitude). */
    val positions = mutableMapOf<Long, Pair<Double, Double>>()
        .apply { server.section<List<AddressPosition>>("address").forEach { put(it.id, it.latitude to it.longitude) } }
    private val created = mutableMapOf<Pair<Long, String>, Long>()

    init {
        server.post("api/v2/addresses") { call -> save(call) }
        server.raw("DELETE", "api/v2/addresses/{id}", public = false) { call ->
            val me = call.me.id
            val id = call.params.getValue("id").toLongOrNull() ?: fail(400, "编号格式错误")
            if (!addresses.removeIf { it.id == id && it.userId == me }) fail(404, "收货地址不存在")
            positions -= id
            StandInServer.ok(buildJsonObject { put("id", id) })
        }
    }

    private fun save(call: Call): JsonElement {
        val me = call.me.id
        val id = call.number("id")?.toLong()
        val requestId = call.text("clientRequestId")
        if (id == null) {
            if (requestId.isNullOrBlank()) fail(400, "缺少请求号")
            created[me to requestId]?.let { done -> addresses.find { it.id == done }?.let { return dto(it) } }
        } else if (addresses.none { it.id == id && it.userId == me }) fail(404, "收货地址不存在")
        fun required(name: String, label: String) = call.text(name)?.trim()?.ifEmpty { null } ?: fail(400, "请填写$label")
        val isDefault = call.flag("isDefault") == true
        val row = Address(
            id ?: ((addresses.maxOfOrNull { it.id } ?: 800L) + 1), me,
            required("name", "收货人"), required("phone", "手机号"),
            required("province", "省份"), required("city", "城市"), required("district", "区县"),
            call.text("street")?.trim()?.ifEmpty { null }, required("detailAddr", "详细地址"),
            // A save without a tag (setting the default) keeps the one stored.
            isDefault, if ("tag" in call.body) call.text("tag")?.trim()?.ifEmpty { null } else addresses.find { it.id == id }?.tag,
        )
        val latitude = call.number("latitude")
        val longitude = call.number("longitude")
        if (call.flag("clearLocation") == true || latitude == null || longitude == null) positions -= row.id
        else positions[row.id] = latitude to longitude
        if (isDefault) addresses.replaceAll { if (it.userId == me && it.isDefault) it.copy(isDefault = false) else it }
        val at = addresses.indexOfFirst { it.id == row.id }
        if (at >= 0) addresses[at] = row else addresses += row
        if (id == null) created[me to requestId!!] = row.id
        return dto(row)
    }

    /** The row as the app reads it, with its service position. */
    fun dto(row: Address): JsonObject = buildJsonObject {
        row.toJson().jsonObject.forEach { (key, value) -> put(key, value) }
        put("latitude", positions[row.id]?.first)
        put("longitude", positions[row.id]?.second)
    }

    private fun Address.copy(isDefault: Boolean) =
        Address(id, userId, name, phone, province, city, district, street, detail, isDefault, tag)
}

private fun Call.number(name: String): Double? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.doubleOrNull

private fun Call.flag(name: String): Boolean? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull
