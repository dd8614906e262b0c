/*
 * Renders one chat message row of a lazy list from the shared messages list, followed by an 8 dp
 * gap.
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

internal class CustomerServiceMessageItem(
    private val messages: SnapshotStateList<ChatWs.Message>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie in 0 until messages.size, or the list lookup throws.
        MessageBubble(messages[index])
        Spacer(Modifier.height(8.dp))
    }
}
