package com.syrania.youxiaojiang.shop.ui.screens.promotion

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.AiFaq
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// AI 客服：常见问题分类 + 可展开的 FAQ，直接问 FAQ 或输入问题，答不上来可转人工

@Composable
fun AiCsScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }
    // "" 表示全部分类
    val selectedCat = remember { mutableStateOf("") }
    val faqs = remember { mutableStateOf<List<AiFaq>>(emptyList()) }
    val faqLoading = remember { mutableStateOf(true) }
    val faqError = remember { mutableStateOf<String?>(null) }
    val faqRequestToken = remember { mutableIntStateOf(0) }
    val expandedFaqId = remember { mutableStateOf<Long?>(null) }
    val chat = remember { mutableStateListOf<ChatMsg>() }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }

    LaunchedEffect(selectedCat.value) {
        loadFaqs(faqRequestToken, faqLoading, faqError, faqs, expandedFaqId, selectedCat, categories, selectedCat.value)
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White)
                .padding(start = 12.dp, end = 12.dp, top = 32.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                tint = YxjColor.textPrimary,
                modifier = Modifier.size(24.dp).clickable { nav.popBackStack() },
            )
            Spacer(Modifier.width(8.dp))
            Text("🤖 AI 客服", color = YxjColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        LazyRow(
            Modifier.fillMaxWidth().background(Color.White),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CategoryChip("全部", selectedCat.value == "") { selectedCat.value = "" } }
            val cats = categories.value
            items(cats.size) { CategoryItemContent(cats, selectedCat)(this, it) }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
        ) {
            item {
                Text("常见问题", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp))
            }
            val list = faqs.value
            when {
                faqLoading.value && list.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = YxjColor.primary, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                    }
                }
                faqError.value != null && list.isEmpty() -> item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("常见问题读取失败: ${faqError.value}", color = YxjColor.textSecondary, fontSize = 12.sp,
                            modifier = Modifier.weight(1f))
                        TextButton(onClick = {
                            scope.launch {
                                refreshFaqs(faqRequestToken, faqLoading, faqError, faqs, expandedFaqId, selectedCat, categories)
                            }
                        }) { Text("重试") }
                    }
                }
                list.isEmpty() -> item {
                    Text("暂无常见问题", color = YxjColor.textHint, fontSize = 12.sp)
                }
                else -> items(list.size, key = { list[it].id }) {
                    AiCsFaqItem(list, expandedFaqId, chat, scope, sending, input)(this, it)
                }
            }
            if (chat.isNotEmpty()) {
                item {
                    Text("对话", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                }
                items(chat.size) { ChatItemContent(chat, nav)(this, it) }
            }
        }

        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = { Text("输入你的问题") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = { ask(chat, scope, sending, input, input.value.trim()) },
                enabled = !sending.value && input.value.isNotBlank(),
            ) { Text(if (sending.value) "发送中…" else "发送") }
        }
    }
}

/** 一条 FAQ：点问题展开 / 收起答案，展开后可把该问题发给 AI。 */
@Composable
internal fun FaqRow(faq: AiFaq, expanded: Boolean, onToggle: () -> Unit, onAsk: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White)
            .clickable(onClick = onToggle).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(faq.question, color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f))
            Text(if (expanded) "▲" else "▼", color = YxjColor.textHint, fontSize = 11.sp)
        }
        if (expanded) {
            Spacer(Modifier.padding(top = 6.dp))
            Text(faq.answer, color = YxjColor.textSecondary, fontSize = 12.sp)
            TextButton(onClick = onAsk) { Text("问 AI", color = YxjColor.primary) }
        }
    }
}

@Composable
internal fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (selected) YxjColor.primary else YxjColor.bgPage)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (selected) Color.White else YxjColor.textSecondary, fontSize = 12.sp)
    }
}

/** 对话气泡：用户在右，AI 在左；AI 没匹配到答案时给出转人工入口。 */
@Composable
internal fun ChatBubble(msg: ChatMsg, onHuman: () -> Unit) {
    val mine = msg.role == "user"
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Box(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(10.dp))
                .background(if (mine) YxjColor.primaryLight else Color.White)
                .padding(10.dp),
        ) {
            Text(msg.text, color = YxjColor.textPrimary, fontSize = 13.sp)
        }
        if (!mine && msg.matched && msg.confidence != null) {
            Text("匹配度 ${msg.confidence}%", color = YxjColor.textHint, fontSize = 10.sp)
        }
        if (!mine && !msg.matched) {
            Text(
                "没解决？转人工客服 ›",
                color = YxjColor.info,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onHuman).padding(vertical = 4.dp),
            )
        }
    }
}

internal fun aiHumanSupportRoute(): String = Routes.CS

/**
 * 把问题发给 AI 客服：先显示用户的话并清空输入框，回答（或失败说明）随后追加。
 * 正在发送或问题为空时不发。
 */
internal fun ask(
    chat: SnapshotStateList<ChatMsg>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    input: MutableState<String>,
    question: String,
) {
    val q = question.trim()
    if (sending.value || q.isBlank()) return
    chat += ChatMsg("user", q)
    input.value = ""
    sending.value = true
    scope.launch {
        try {
            val r = NetworkModule.yxjP3Api.aiChat(mapOf("question" to q))
            chat += ChatMsg("ai", r.answer, r.confidence, r.matched)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            chat += ChatMsg("ai", "暂时无法回答: ${ApiError.message(e, "网络异常")}", matched = false)
        } finally {
            sending.value = false
        }
    }
}

/**
 * 读取某分类的 FAQ（"" 为全部）。只有最新一次请求的结果会写回界面状态。
 */
internal suspend fun loadFaqs(
    faqRequestToken: MutableIntState,
    faqLoading: MutableState<Boolean>,
    faqError: MutableState<String?>,
    faqs: MutableState<List<AiFaq>>,
    expandedFaqId: MutableState<Long?>,
    selectedCat: MutableState<String>,
    categories: MutableState<List<String>>,
    category: String,
) {
    val token = ++faqRequestToken.intValue
    faqLoading.value = true
    faqError.value = null
    try {
        val r = NetworkModule.yxjP3Api.aiFaqs(category.ifBlank { null })
        if (token != faqRequestToken.intValue) return
        faqs.value = r.faqs
        categories.value = r.categories
        selectedCat.value = category
        expandedFaqId.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (token == faqRequestToken.intValue) faqError.value = ApiError.message(e, "常见问题读取失败")
    } finally {
        if (token == faqRequestToken.intValue) faqLoading.value = false
    }
}
