// Stand-in for the app's backend, for tests and local runs: not the real server.
// The message centre: notices per customer, read or unread.
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class Notice(
    val id: Long,
    val userId: Long,
    val type: String,
    val title: String,
    val body: String,
    var isRead: Boolean = false,
    val createTime: String,
    /** What the message refers to (e.g. "product" 501), opened on tap. */
    val refType: String? = null,
    val refId: Long? = null,
)

class MessageArea(private val server: StandInServer) {
    val notices: MutableList<Notice> = server.section<List<Notice>>("messages").toMutableList()

    init {
        server.get("api/v2/yxj/p1/messages/unread-count") { call ->
            buildJsonObject { put("count", notices.count { it.userId == call.me.id && !it.isRead }) }
        }
    }
}
