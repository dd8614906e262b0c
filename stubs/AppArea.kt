// Stand-in for the app's backend, for tests and local runs: not the real server.
// App-wide endpoints: website configs, client config, the update check and event tracking.
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The newest published build; builds below [minSupportedCode] must update. */
@Serializable
data class Release(
    val versionCode: Int,
    val version: String,
    val apkUrl: String,
    val changelog: String = "",
    val minSupportedCode: Int = 0,
)

class AppArea(private val server: StandInServer) {
    var configs: Map<String, String> = server.section("configs")
    private val clientConfig: Map<String, String> = server.section("clientConfig")
    var release: Release = server.section("release")

    /** Every tracked event received, each with the sender's "userId" added. */
    val events = mutableListOf<JsonObject>()

    init {
        server.get("api/v2/public/website/yxj/configs", public = true) { configs.toJson() }
        server.get("api/v2/client/config", public = true) { clientConfig.toJson() }
        server.get("api/v2/admin/mobile-app/public/check-update", public = true) { call ->
            if (call.query("appKey") != "yxj_customer") fail(404, "未知应用")
            val current = call.query("currentCode")?.toIntOrNull() ?: fail(400, "缺少当前版本码")
            if (call.query("deviceId").isNullOrBlank()) fail(400, "缺少设备编号")
            val newest = release
            buildJsonObject {
                put("hasUpdate", newest.versionCode > current)
                if (newest.versionCode > current) {
                    put("version", newest.version)
                    put("versionCode", newest.versionCode)
                    put("apkUrl", newest.apkUrl)
                    put("changelog", newest.changelog)
                    put("forceUpdate", current < newest.minSupportedCode)
                }
            }
        }
        server.post("api/v2/track/event") { call ->
            val batch = (call.body["events"] as? List<*>)?.map { it as? JsonObject ?: fail(400, "埋点格式错误") }
            if (batch.isNullOrEmpty() || batch.size > 100) fail(400, "埋点批次为空或过大")
            for (event in batch) {
                val type = (event["eventType"] as? JsonPrimitive)?.content
                if (type !in EVENT_TYPES) fail(400, "未知埋点类型：$type")
                val source = listOf("brand", "channel").map { (event[it] as? JsonPrimitive)?.content }
                if (source != listOf("yxj", "android-shop")) fail(400, "埋点来源无效")
            }
            events += batch.map { JsonObject(it + ("userId" to JsonPrimitive(call.me.id))) }
            buildJsonObject { put("accepted", batch.size) }
        }
    }

    private companion object {
        val EVENT_TYPES = setOf(
            "view_product", "search", "add_cart", "view_category", "page_stay", "login", "share", "place_order",
        )
    }
}
