/*
 * Draws one chat message as a lazy list item: the bubble for the message at the given index,
 * followed by an 8 dp gap before the next item.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.shop.data.ws.ChatWs

/** AI 客服消息项构造器：气泡 + 间距。 */
private class AiChatMessageItem(
    private val messages: SnapshotStateList<ChatWs.Message>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // messages[index] throws if the index is outside the list, so callers must pass an index
        // within the current list size.
        MessageBubble(messages[index])
        Spacer(Modifier.height(8.dp))
    }
}
