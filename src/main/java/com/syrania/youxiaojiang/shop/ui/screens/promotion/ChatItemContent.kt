package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// Renders one chat message followed by a small gap; the bubble's action opens human support.
internal class ChatItemContent(
    private val items: List<ChatMsg>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Every bubble gets the same action, whatever the message: navigate to the human support
        // route.
        ChatBubble(msg) { nav.navigate(aiHumanSupportRoute()) }
        // An 8 dp gap separates consecutive messages.
        Spacer(Modifier.height(8.dp))
    }
}
