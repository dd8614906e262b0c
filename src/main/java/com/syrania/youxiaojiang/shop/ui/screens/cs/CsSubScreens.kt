/*
 * Provides the two customer-service chat screens, a live human-agent chat and an AI assistant
 * chat, plus the helpers they share. The human screen keeps a message list fed by the shared
 * ChatWs socket and ChatTimelineReconciler, and it fetches missed messages again after a
 * reconnect. The AI screen posts each question to the AI endpoint. When the reply's action is
 * "human", submitAiQuestionToHuman opens the customer session and forwards the question before the
 * screen navigates to "cs". Both screens render lines through MessageBubble. Server ids pass
 * through exactPositiveChatIdText, so only exact positive values that fit in a Long are accepted.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.customerChatSendRequest
import com.syrania.youxiaojiang.shop.data.api.customerChatSessionRequest
import com.syrania.youxiaojiang.shop.data.store.PendingCustomerChatRequestStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.ws.ChatTimelineReconciler
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.ui.components.ChatReplyMedia
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Shown as the only list item when the human chat has no messages and no service notice is set.
 */
const val CUSTOMER_SERVICE_EMPTY_HINT = "暂无客服消息，您可以直接描述问题或商品名称。"

/**
 * Matches the action case-insensitively after trimming, so " Human " counts. A missing or
 * non-String action yields false, and the reply is then treated as an ordinary answer.
 */
fun aiResponseRequiresHuman(response: Map<String, Any?>): Boolean =
    (response["action"] as? String)?.trim()?.lowercase() == "human"

/**
 * 2^24 - 1. Every integer of this magnitude or less is exactly representable as a Float, so larger
 * whole-valued floats are rejected instead of being rounded into a wrong id.
 */
private const val MAX_SAFE_FLOAT_INTEGER = 16_777_215.0f
/**
 * 2^53 - 1, the Double counterpart and the largest integer a JSON number parsed as a double keeps
 * exactly.
 */
private const val MAX_SAFE_JSON_INTEGER = 9_007_199_254_740_991L
private val LONG_MAX_BIG_INTEGER: BigInteger = BigInteger.valueOf(Long.MAX_VALUE)

/**
 * Returns the id as canonical decimal text, or null. A String textValue takes precedence
 * completely: if it is present but invalid, numericValue is never consulted. Examples: "42" gives
 * "42"; "042" and "-1" give null; Double 12.0 gives "12"; 12.5 gives null; Int 0 gives null,
 * because the final check requires a value above zero.
 */
fun exactPositiveChatIdText(textValue: Any?, numericValue: Any?): String? {
    val text = textValue as? String
    if (text != null) {
        val trimmed = text.trim()
        // Digits only with no leading zero. This rejects signs, blanks, decimals and "0" before
        // any parsing takes place.
        if (!trimmed.matches(Regex("^[1-9][0-9]*$"))) {
            return null
        }
        val parsed = runCatching { BigInteger(trimmed) }.getOrNull() ?: return null
        // The regex allows arbitrarily long digit strings, so this upper bound keeps the text
        // convertible by toLongOrNull. For example, "9223372036854775808" is Long.MAX_VALUE + 1
        // and returns null.
        return if (parsed <= LONG_MAX_BIG_INTEGER) parsed.toString() else null
    }

    // Each numeric type is narrowed to a Long only when no precision can have been lost. Negative
    // results survive this step and are removed by the final positivity filter.
    val numericLong = when (numericValue) {
        is Byte, is Short, is Int, is Long -> (numericValue as Number).toLong()
        is BigInteger -> numericValue.takeIf {
            // A negative BigInteger is dropped here, and one above Long.MAX_VALUE is dropped
            // before toLong() could wrap it.
            it.signum() >= 0 && it <= LONG_MAX_BIG_INTEGER
        }?.toLong()
        is BigDecimal -> runCatching { numericValue.longValueExact() }.getOrNull()
        is Float -> numericValue.takeIf {
            // NaN and infinities fail the remainder test, so they are excluded explicitly before
            // it. A whole value such as 5.0f passes, while 5.5f does not.
            !it.isInfinite() && !it.isNaN() && it % 1.0f == 0.0f &&
                kotlin.math.abs(it) <= MAX_SAFE_FLOAT_INTEGER
        }?.toLong()
        is Double -> numericValue.takeIf {
            !it.isInfinite() && !it.isNaN() && it % 1.0 == 0.0 &&
                kotlin.math.abs(it) <= MAX_SAFE_JSON_INTEGER
        }?.toLong()
        is Number -> runCatching {
            BigDecimal(numericValue.toString()).longValueExact()
        }.getOrNull()?.takeIf { kotlin.math.abs(it) <= MAX_SAFE_JSON_INTEGER }
        else -> null
    }
    return numericLong?.takeIf { it > 0L }?.toString()
}

/**
 * Keys fall back with ?:, so "sessionIdText" is used only when "idText" is absent or null, and
 * likewise "sessionId" for "id". A present but malformed "idText" still makes the result null.
 */
fun exactChatSessionIdText(response: Map<String, Any?>): String? =
    exactPositiveChatIdText(
        response["idText"] ?: response["sessionIdText"],
        response["id"] ?: response["sessionId"],
    )

/**
 * The text form is already bounded by Long.MAX_VALUE, so toLongOrNull fails here only when the
 * result above is null.
 */
fun exactChatSessionId(response: Map<String, Any?>): Long? =
    exactChatSessionIdText(response)?.toLongOrNull()

/**
 * Forwards a question the AI declined into the human session. It returns false at the first failed
 * step: not logged in, session request failing, no exact session id, or no pending slot prepared.
 * Cancellation is rethrown so the caller's coroutine still stops.
 */
private suspend fun submitAiQuestionToHuman(
    question: String,
    pendingRequestStore: PendingCustomerChatRequestStore,
): Boolean {
    val uid = TokenStore.getUid()
    val token = TokenStore.getToken()
    // Both a token and a positive uid are required, because the pending store is keyed by uid.
    if (token.isNullOrBlank() || uid <= 0L) {
        return false
    }
    val response = try {
        NetworkModule.chatApi.csSession(customerChatSessionRequest("yxj"))
    } catch (exc: CancellationException) {
        throw exc
    } catch (ignored: Exception) {
        return false
    }
    val sessionIdText = exactChatSessionIdText(response) ?: return false
    val sessionId = sessionIdText.toLongOrNull() ?: return false
    // The client request id comes from the pending store before sending, so the server request
    // carries an id that is recorded locally.
    val prepared = pendingRequestStore.prepare(uid, sessionId, question) ?: return false
    return try {
        // The session id is sent in its text form, exactly as the server returned it, while the
        // Long form is used only for the pending store.
        NetworkModule.chatApi.csSend(
            customerChatSendRequest(
                sessionIdText,
                question.trim(),
                prepared.clientRequestId,
            ),
        )
        // The pending entry is cleared only after a successful send and only if it still holds
        // this request id. If the send fails, the entry is left in place.
        pendingRequestStore.clearIfMatches(uid, sessionId, prepared.clientRequestId)
        true
    } catch (exc: CancellationException) {
        throw exc
    } catch (ignored: Exception) {
        false
    }
}

/**
 * The when has no else branch, so adding a new ChatWs.Status fails compilation here until a label
 * is supplied.
 */
fun customerServiceChannelLabel(status: ChatWs.Status): String =
    when (status) {
        ChatWs.Status.Connected -> "消息通道已连接"
        ChatWs.Status.Connecting -> "消息通道连接中…"
        ChatWs.Status.Disconnected -> "消息通道未连接"
    }

// ── 人工客服 ───────────────────────────────────────────────────────────────

@Composable
fun CustomerServiceScreen(nav: NavController) {
    // The state below is shared with loadCustomerServiceSession and CustomerServiceSendCoroutine,
    // which write into msgs, sessionId, serviceNotice, input and sendingState directly.
    val context = LocalContext.current
    val msgs = remember { mutableStateListOf<ChatWs.Message>() }
    val reconciler = remember { ChatTimelineReconciler() }
    // Recreated only when the context changes, so the same store instance backs every send made
    // from this screen.
    val pendingRequestStore = remember(context) { PendingCustomerChatRequestStore(context) }
    val chatScope = rememberCoroutineScope()
    // Kept as a MutableState object rather than only a delegate, so the send coroutine can clear
    // the field after sending.
    val input = remember { mutableStateOf("") }
    var text by input
    // Empty until the session loader or the send path fills it. The reconnect catch-up below is
    // skipped while it is empty.
    val sessionId = remember { mutableStateOf("") }
    var hasConnectedOnce by remember { mutableStateOf(false) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val serviceNotice = remember { mutableStateOf<String?>(null) }
    // The label and the reconnect effect start from Disconnected until the flow emits its first
    // value.
    val wsStatus by ChatWs.status.collectAsState(initial = ChatWs.Status.Disconnected)
    val listState = rememberLazyListState()

    // Holds the shared ChatWs channel while the screen is shown; leaving only releases it, so the
    // app-wide session keeps its socket.
    DisposableEffect(Unit, CustomerServiceForegroundEffect)

    // Runs once per entry to the screen. Without a token, the notice replaces the empty hint and
    // no session is loaded.
    LaunchedEffect(Unit) {
        val token = TokenStore.getToken()
        if (token.isNullOrBlank()) {
            serviceNotice.value = "请先登录后再咨询客服"
            return@LaunchedEffect
        }
        // Collects realtime lines, then installs the history snapshot so the reconciler goes live.
        loadCustomerServiceSession(msgs, reconciler, listState, sessionId, serviceNotice)
    }

    // Restarts on every status change. Example: Connecting, then Connected only sets the flag; a
    // later Disconnected, then Connected runs the catch-up fetch.
    LaunchedEffect(wsStatus) {
        when (wsStatus) {
            ChatWs.Status.Connecting -> {}
            ChatWs.Status.Connected -> {
                // 仅重连后补拉未收帧；首次连接与 session 初始化已处理，避免重复.
                if (hasConnectedOnce && sessionId.value.isNotEmpty() && !TokenStore.getToken().isNullOrBlank()) {
                    try {
                        val arr = NetworkModule.chatApi.csMessages(sessionId.value)
                        // Only lines not authored by the customer are merged, and the reconciler
                        // returns just the entries to append to msgs.
                        msgs.addAll(reconciler.mergeCatchUp(arr.mapNotNull(::historyMessage).filter { it.from != "me" }))
                        if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1)
                    } catch (ignored: Throwable) {}
                }
                // Set after the check, so the first Connected never triggers a fetch.
                hasConnectedOnce = true
            }
            ChatWs.Status.Disconnected -> {}
        }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(YxjColor.primary).padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
            Column(Modifier.weight(1f)) {
                Text("人工客服", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    customerServiceChannelLabel(wsStatus),
                    color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp,
                )
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
        ) {
            // The placeholder item appears only while the list is empty, so it disappears once the
            // first message arrives.
            if (msgs.isEmpty()) {
                item {
                    Text(
                        text = serviceNotice.value ?: CUSTOMER_SERVICE_EMPTY_HINT,
                        color = YxjColor.textHint,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }
            }
            items(msgs.size) { MessageBubble(msgs[it]) }
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp, max = 100.dp),
                placeholder = { Text("您好，请问您想了解什么？", fontSize = 13.sp) },
                maxLines = 4,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = YxjColor.primary,
                    focusedBorderColor = YxjColor.primary,
                    unfocusedBorderColor = YxjColor.stroke,
                ),
            )
            Spacer(Modifier.width(6.dp))
            // Blocks a second send while one is in flight, and blocks whitespace-only input.
            val canSend = text.isNotBlank() && !sending
            Box(
                modifier = Modifier.clip(CircleShape)
                    .background(if (canSend) YxjColor.primary else YxjColor.textHint)
                    .size(44.dp)
                    .clickable(enabled = canSend) {
                        val txt = text.trim()
                        val uid = TokenStore.getUid()
                        val token = TokenStore.getToken()
                        // Without login, a local system line is shown and nothing is sent. The
                        // typed text is kept.
                        if (token.isNullOrBlank() || uid <= 0L) {
                            msgs.add(ChatWs.Message("system", "请先登录后再发送消息 🙇"))
                        } else {
                            sending = true
                            // Creates the session if needed, keeps one request id per text in the
                            // pending store (so a retry is not sent twice), echoes the sent line
                            // and resets sending.
                            chatScope.launch {
                                CustomerServiceSendCoroutine(msgs, listState, pendingRequestStore, uid, txt, sessionId, sendingState, input).send()
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(20.dp), tint = Color.White) }
        }
    }
}

/**
 * Maps one history row to a chat line, or returns null so mapNotNull drops rows without non-blank
 * String content. A missing or non-String fromRole counts as "service", and unknown roles also
 * render as service.
 */
internal fun historyMessage(raw: Map<String, Any?>): ChatWs.Message? {
    val role = raw["fromRole"] as? String ?: "service"
    val content = raw["content"] as? String ?: return null
    if (content.isBlank()) return null
    val from = when (role) {
        "customer" -> "me"
        "service" -> "service"
        "notice", "system" -> "system"
        "ai" -> "ai"
        else -> "service"
    }
    return ChatWs.Message(
        from = from,
        text = content,
        serverId = exactPositiveChatIdText(raw["idText"], raw["id"])?.toLongOrNull() ?: 0L,
        sessionId = exactPositiveChatIdText(
            raw["sessionIdText"],
            raw["sessionId"],
        )?.toLongOrNull() ?: 0L,
        msgType = raw["msgType"]?.toString() ?: "text",
    )
}

/**
 * Media types take priority over the sender: an image or video line is drawn by ChatReplyMedia
 * with its text as the payload, whoever sent it. Other lines are centered for "system",
 * right-aligned for "me", and left-aligned with an avatar for every other sender.
 */
@Composable
fun MessageBubble(msg: ChatWs.Message) {
    if (msg.msgType in setOf("image", "video")) {
        ChatReplyMedia(msg.msgType, msg.text)
        return
    }
    when (msg.from) {
        "system" -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(msg.text, color = YxjColor.textHint, fontSize = 11.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(YxjColor.bgPaperWarm)
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }
        "me" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 4.dp, bottomStart = 14.dp))
                    .background(Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) { Text(msg.text, color = Color.White, fontSize = 14.sp) }
            Spacer(Modifier.width(6.dp))
            Box(Modifier.size(32.dp).clip(CircleShape).background(YxjColor.primaryLight),
                contentAlignment = Alignment.Center) { Text("我", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
        else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // "ai" gets its own color and label; any other sender shows the service avatar.
            Box(Modifier.size(32.dp).clip(CircleShape).background(if (msg.from == "ai") YxjColor.info else YxjColor.primary),
                contentAlignment = Alignment.Center) { Text(if (msg.from == "ai") "AI" else "服", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) { Text(msg.text, color = YxjColor.textPrimary, fontSize = 14.sp, lineHeight = 20.sp) }
        }
    }
}

// ── AI 客服 ──────────────────────────────────────────────────────────────────

@Composable
fun AiChatScreen(nav: NavController) {
    // Keeps its messages only in memory, so re-entering the screen starts again from the greeting.
    // The thinking flag serves as the single in-flight guard: while it is set, both the suggestion
    // chips and the send button are disabled.
    val context = LocalContext.current
    val msgs = remember { mutableStateListOf<ChatWs.Message>() }
    val pendingRequestStore = remember(context) { PendingCustomerChatRequestStore(context) }
    val chatScope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var thinking by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Added once per entry to the screen, because the effect key never changes.
    LaunchedEffect(Unit) {
        msgs.add(ChatWs.Message("ai", "您好，我是 油小将 AI 助手 🐉 \n我可以帮您：\n• 推荐合适的厨房用油\n• 解答配送时间问题\n• 协助申请售后\n• 介绍会员权益\n\n请告诉我您的需求 ☺️"))
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(YxjColor.info, YxjColor.gradEnd))).padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
            Column(Modifier.weight(1f)) {
                Text("🤖 AI 助手", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(if (thinking) "思考中…" else "在线 · 24h", color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
            }
        }

        // 推荐问题
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip asks its fixed question directly and leaves whatever is in the input field
            // untouched.
            listOf("怎么挑菜籽油?", "下单要多久送?", "怎么退货?", "会员怎么升?").forEach { q ->
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(YxjColor.bgPaperWarm)
                        .clickable(enabled = !thinking) {
                            msgs.add(ChatWs.Message("me", q))
                            thinking = true
                            chatScope.launch {
                                try {
                                    // Same request and reply handling as the send button below;
                                    // the two paths differ only in where the question text comes
                                    // from.
                                    val resp = NetworkModule.chatApi.aiAsk(mapOf(
                                        "text" to q, "channel" to "app", "store_id" to "yxj",
                                    ))
                                    // On a handoff, an outcome line is added first. Navigation to
                                    // "cs" happens only after a successful transfer, so a failed
                                    // transfer stays on this screen.
                                    if (aiResponseRequiresHuman(resp)) {
                                        val transferred = submitAiQuestionToHuman(q, pendingRequestStore)
                                        msgs.add(
                                            ChatWs.Message(
                                                "ai",
                                                if (transferred) {
                                                    "该问题已转入人工客服会话，请在会话中查看回复。"
                                                } else {
                                                    "智能助理未能形成答复，转人工提交失败，请进入人工客服后重试。"
                                                },
                                            ),
                                        )
                                        if (transferred) {
                                            nav.navigate("cs")
                                        }
                                    } else {
                                        // "reply" is preferred over "answer". A missing,
                                        // non-String or blank value falls back to a fixed apology
                                        // line.
                                        val replyText = (resp["reply"] ?: resp["answer"]) as? String
                                        msgs.add(
                                            ChatWs.Message(
                                                "ai",
                                                replyText?.takeIf { it.isNotBlank() }
                                                    ?: "智能助理暂时无法回答，请稍后重试。",
                                            ),
                                        )
                                    }
                                } catch (exc: CancellationException) {
                                    throw exc
                                } catch (ignored: Exception) { msgs.add(ChatWs.Message("ai", "客服繁忙，请稍后再试 🙇")) } finally {
                                    // Runs after success, failure or cancellation, so the chips
                                    // and the send button are re-enabled in every case.
                                    thinking = false
                                    listState.animateScrollToItem(msgs.size)
                                }
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) { Text(q, color = YxjColor.textPrimary, fontSize = 11.sp) }
            }
        }

        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(12.dp)) {
            items(msgs.size) { MessageBubble(msgs[it]) }
            // The indicator's effect is tied to this item, so it stops when thinking turns false
            // and the item leaves composition.
            if (thinking) item {
                var tick by remember { mutableStateOf(0) }
                // tick cycles 0, 1, 2 every 500 ms, which shows one to three dots.
                LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(500); tick = (tick + 1) % 3 } }
                Text("AI 思考中" + ".".repeat(tick + 1), color = YxjColor.textHint,
                    fontSize = 12.sp, modifier = Modifier.padding(24.dp))
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp, max = 100.dp),
                placeholder = { Text("问问 AI…", fontSize = 13.sp) },
                maxLines = 4,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(cursorColor = YxjColor.info, focusedBorderColor = YxjColor.info, unfocusedBorderColor = YxjColor.stroke),
            )
            Spacer(Modifier.width(6.dp))
            // While an answer is pending, input can still be typed but not sent.
            val canSend = text.isNotBlank() && !thinking
            Box(
                modifier = Modifier.clip(CircleShape).background(if (canSend) YxjColor.info else YxjColor.textHint).size(44.dp)
                    .clickable(enabled = canSend) {
                        // The field is cleared before the request starts, so a failed request
                        // leaves the input empty.
                        val q = text.trim(); text = ""
                        msgs.add(ChatWs.Message("me", q)); thinking = true
                        chatScope.launch {
                            try {
                                val resp = NetworkModule.chatApi.aiAsk(mapOf(
                                    "text" to q, "channel" to "app", "store_id" to "yxj",
                                ))
                                // Uses the same handoff rule as the chips: a transfer outcome
                                // line, then navigation only when the transfer succeeded.
                                if (aiResponseRequiresHuman(resp)) {
                                    val transferred = submitAiQuestionToHuman(q, pendingRequestStore)
                                    msgs.add(
                                        ChatWs.Message(
                                            "ai",
                                            if (transferred) {
                                                "该问题已转入人工客服会话，请在会话中查看回复。"
                                            } else {
                                                "智能助理未能形成答复，转人工提交失败，请进入人工客服后重试。"
                                            },
                                        ),
                                    )
                                    if (transferred) {
                                        nav.navigate("cs")
                                    }
                                } else {
                                    // The reply fallback matches the chip path, so both sources of
                                    // a question show identical messages.
                                    val replyText = (resp["reply"] ?: resp["answer"]) as? String
                                    msgs.add(
                                        ChatWs.Message(
                                            "ai",
                                            replyText?.takeIf { it.isNotBlank() }
                                                ?: "智能助理暂时无法回答，请稍后重试。",
                                        ),
                                    )
                                }
                            } catch (exc: CancellationException) {
                                throw exc
                            } catch (ignored: Exception) { msgs.add(ChatWs.Message("ai", "客服繁忙，请稍后再试 🙇")) } finally {
                                // Resetting the flag here lets the next question be asked,
                                // whatever the outcome of this one.
                                thinking = false
                                listState.animateScrollToItem(msgs.size)
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(20.dp), tint = Color.White) }
        }
    }
}
