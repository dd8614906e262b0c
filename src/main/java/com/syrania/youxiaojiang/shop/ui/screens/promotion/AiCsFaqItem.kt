/*
 * Renders one FAQ entry of a lazy list by index and hands FaqRow its expanded flag, a toggle
 * handler and a handler that asks the question using the shared chat, scope, sending and input
 * state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.shop.data.model.AiFaq

import kotlinx.coroutines.CoroutineScope

/** FAQ 列表中的单个条目：可展开，并可直接发送该问题 */
internal class AiCsFaqItem(
    private val items: List<AiFaq>,
    private val expandedFaqIdState: MutableState<Long?>,
    private val chat: SnapshotStateList<ChatMsg>,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val inputState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, or this lookup throws.
        val faq = items[index]
        // Only a single id is stored, so at most one entry shows as expanded; null expands none.
        val expanded = expandedFaqIdState.value == faq.id
        // Keyed on faq, so the same toggle handler is kept across recompositions until the entry
        // changes.
        val onToggle = remember(faq) { ToggleFaqExpanded(faq, expandedFaqIdState) }
        FaqRow(
            faq,
            expanded,
            onToggle,
            AskFaqQuestion(faq, chat, scope, sendingState, inputState),
        )
        Spacer(Modifier.height(4.dp))
    }
}
