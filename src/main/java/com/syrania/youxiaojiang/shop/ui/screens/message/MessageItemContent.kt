/*
 * Builds each row of the message list from a message snapshot and screen state captured at
 * construction. invoke picks a message by index and passes it, with navigation, the ids being
 * marked read, the message holder and the context, to a MessageClickAction that serves as the
 * card's click handler.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import android.content.Context

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

import kotlinx.coroutines.CoroutineScope

// Renders one message card of the list followed by an 8dp gap.
internal class MessageItemContent(
    private val items: List<YxjMessage>,
    private val scope: CoroutineScope,
    private val nav: NavController,
    private val markingReadIds: MutableState<Set<Long>>,
    private val messages: MutableState<List<YxjMessage>>,
    private val ctx: Context,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must index the captured items, or items[i] throws.
        val message = items[i]
        // this.scope is the class's CoroutineScope, not the LazyItemScope parameter of the same
        // name.
        MessageCard(
            message = message,
            onClick = MessageClickAction(
                msg = message,
                markReadScope = this.scope,
                navController = nav,
                markingIds = markingReadIds,
                messages = messages,
                ctx = ctx,
            ),
        )
        Spacer(Modifier.height(8.dp))
    }
}
