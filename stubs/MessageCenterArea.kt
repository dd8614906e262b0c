// Stand-in for the app's backend, for tests and local runs: not the real server.
// The message centre's pages (by type, newest first), read marks, and the AI assistant, whose
// questions are matched against the seeded FAQ; what it cannot answer goes to a human agent.
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class Faq(val keywords: List<String>, val answer: String)

class MessageCenterArea(private val server: StandInServer) {
    private val notices get() = server.messages.notices
    val faqs: List<Faq> = server.section("aiFaqs")

    init {
        server.get("api/v2/yxj/p1/messages") { call ->
            val page = call.query("page")?.toIntOrNull() ?: 0
            val size = call.query("size")?.toIntOrNull() ?: 20
            if (page < 0 || size !in 1..100) fail(400, "分页参数无效")
            val type = call.query("type")?.takeIf { it.isNotBlank() }
            val mine = notices.filter { it.userId == call.me.id }
            val rows = mine.filter { type == null || it.type == type }
                .sortedWith(compareByDescending<Notice> { it.createTime }.thenByDescending { it.id })
            buildJsonObject {
                put("list", JsonArray(rows.drop(page * size).take(size).map { it.toJson() }))
                put("total", rows.size)
                put("unreadCount", mine.count { !it.isRead })
                put("page", page)
                put("size", size)
            }
        }
        server.post("api/v2/yxj/p1/messages/{id}/read") { call ->
            val notice = notices.find { it.id.toString() == call.params["id"] && it.userId == call.me.id }
                ?: fail(404, "消息不存在")
            notice.isRead = true
            JsonPrimitive("ok")
        }
        server.post("api/v2/yxj/p1/messages/read-all") { call ->
            val unread = notices.filter { it.userId == call.me.id && !it.isRead }
            unread.forEach { it.isRead = true }
            JsonPrimitive(unread.size)
        }
        server.post("api/v2/ai/chat") { call ->
            val text = call.text("text")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "问题不能为空")
            val faq = faqs.firstOrNull { faq -> faq.keywords.any { it in text } }
            if (faq == null || "人工" in text) buildJsonObject { put("action", "human") }
            else buildJsonObject { put("reply", faq.answer) }
        }
    }
}
