package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syrania.youxiaojiang.shop.data.model.AiFaq
import kotlinx.coroutines.CoroutineScope

// Sends the FAQ's question to the chat.
internal class AskFaqQuestion(
    private val faq: AiFaq,
    private val chat: SnapshotStateList<ChatMsg>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val input: MutableState<String>
) : Function0<Unit> { override fun invoke() { ask(chat, scope, sending, input, faq.question) } }
