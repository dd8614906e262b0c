/*
 * Shows a message list filtered by type tabs, loading it in pages of 20 from
 * NetworkModule.yxjP1Api.messages and checking each page before it is shown. Tab state, list rows,
 * paging position and the loading and error flags live in remembered Compose state inside
 * MessageCenterScreen and are passed to loadPage. loadPage then calls mergeMessagePage, which
 * rejects any page whose numbers disagree with the request. A request token plus the selected tab
 * index let loadPage drop responses that arrive after a reset or tab switch. A scroll watcher asks
 * for the next page near the end of the list, and MessageCard renders each row with the type
 * helpers and humanTime.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiScalar
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.MessageListResp
import com.syrania.youxiaojiang.shop.data.model.YxjMessage
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The position in this list is the tab index kept in tabIdx; loadPage turns the first entry's
 * blank key into a null type filter, and every other key is sent as the type.
 */
private val MSG_TABS = listOf(
    MsgTab("", "全部", "📬"),
    MsgTab("order", "订单", "📦"),
    MsgTab("sales", "业务员", "👤"),
    MsgTab("system", "系统", "🔔"),
    MsgTab("aftersale", "售后", "🛠️"),
    MsgTab("promo", "营销", "🎁"),
)

/**
 * A null value gives false; otherwise the value is trimmed and compared case-insensitively, so "
 * OK " passes and "okay" does not.
 */
internal fun validMessageReadAck(response: ApiScalar<String?>): Boolean =
    response.value?.trim()?.equals("ok", ignoreCase = true) == true

/**
 * A null value fails, while any count of zero or more passes, so zero still counts as an
 * acknowledgement.
 */
internal fun validMessageReadAllAck(response: ApiScalar<Int?>): Boolean {
    val value = response.value ?: return false
    return value >= 0
}

/**
 * Checks a server page against the request and returns the rows, the hasMore flag and the next
 * page. Any failed require throws IllegalArgumentException, which loadPage shows to the user as
 * the error text.
 */
internal fun mergeMessagePage(
    existing: List<YxjMessage>,
    response: MessageListResp,
    requestedPage: Int,
    requestedSize: Int,
    reset: Boolean,
): MessagePageMerge {
    require(requestedPage >= 0) { "消息页码无效" }
    require(requestedSize in 1..100) { "消息分页大小无效" }
    require(response.page == requestedPage) { "消息页码与请求不一致" }
    require(response.size == requestedSize) { "消息分页大小与请求不一致" }
    require(response.total >= 0 && response.unreadCount >= 0) { "消息统计无效" }

    // Done in Long so page times size cannot overflow Int on very large page numbers.
    val offset = requestedPage.toLong() * requestedSize
    // Expected row count is the smaller of size and what remains past offset, never below 0. For
    // example, page 2, size 20 and total 45 give offset 40 and 5 expected rows; page 3 gives 0.
    val pageSize = requestedSize.toLong().coerceAtMost((response.total - offset).coerceAtLeast(0))
    require(response.list.size.toLong() == pageSize) { "消息分页条数与总数不一致" }
    val responseIds = HashSet<Long>()
    for (message in response.list) {
        // HashSet.add returns false for an id already seen, so a duplicate inside the page fails
        // the same check as an id of zero or less.
        require(message.id > 0 && responseIds.add(message.id)) { "消息编号无效或重复" }
        require(message.type.isNotBlank() && message.title.isNotBlank()) { "消息内容不完整" }
    }

    // Insertion order is kept: existing rows first, then new ones. An id already present keeps its
    // position but takes the newer object.
    val merged = LinkedHashMap<Long, YxjMessage>()
    // On reset the old rows are ignored entirely, so a stale list cannot leak into page 0.
    if (!reset) {
        for (message in existing) {
            require(message.id > 0 && merged.put(message.id, message) == null) { "现有消息编号无效或重复" }
        }
    }
    for (message in response.list) {
        val previous = merged[message.id]
        if (previous != null) {
            // A row may appear on two pages only if its identity fields match; fields left out of
            // sameIdentity, such as isRead, may change and the newer value wins.
            require(previous.sameIdentity(message)) { "跨页消息内容冲突" }
        }
        merged[message.id] = message
    }
    val rows = merged.values.toList()
    // hasMore uses the rows actually received. With offset 40, 5 rows and total 45 it is false;
    // nextPage is 3 whatever hasMore is.
    return MessagePageMerge(
        rows = rows,
        hasMore = offset + response.list.size < response.total,
        nextPage = requestedPage + 1,
    )
}

/**
 * Compares only the listed content fields. isRead is not compared, so a read-state change between
 * pages is not treated as a conflict.
 */
private fun YxjMessage.sameIdentity(other: YxjMessage): Boolean =
    id == other.id && type == other.type && title == other.title && body == other.body &&
        refId == other.refId && refType == other.refType && icon == other.icon && createTime == other.createTime

/**
 * Loads one page of the selected tab into messages; reset starts again from page 0.
 */
internal suspend fun loadPage(
    pageSize: Int,
    requestToken: MutableIntState,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<YxjMessage>>,
    loadError: MutableState<String?>,
    loadMoreError: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selectedIdx: MutableState<Int>,
    reset: Boolean,
) {
    // Raising the token makes any request still in flight fail isCurrentRequest. Clearing the list
    // means the full-screen spinner, not stale rows, is shown while page 0 loads.
    if (reset) {
        requestToken.intValue += 1
        page.value = 0
        hasMore.value = true
        messages.value = emptyList()
        loadError.value = null
        loadMoreError.value = null
        loadingMore.value = false
        loading.value = true
    }
    // Read after the increment so a reset call captures its own new token.
    val token = requestToken.intValue
    // A load-more call after the last page has been reached does nothing, leaving every flag
    // untouched.
    if (hasMore.value || reset) {
        val tabIndex = selectedIdx.value
        val requestedPage = if (reset) 0 else page.value
        if (!reset) {
            loadingMore.value = true
            loadMoreError.value = null
        }
        // Load-more calls never raise the token, so only a reset or a change of tab invalidates
        // them. Both checks are needed because the tab index is compared as well as the token.
        fun isCurrentRequest(): Boolean =
            isCurrentMessageRequest(token, requestToken.intValue) && selectedIdx.value == tabIndex
        // Only the request that is still current clears its own flag; a stale request must not
        // switch off the spinner of the newer one.
        fun finishLoad() {
            if (isCurrentRequest()) {
                if (reset) loading.value = false else loadingMore.value = false
            }
        }
        try {
            val type = MSG_TABS[tabIndex].key.ifBlank { null }
            val resp = NetworkModule.yxjP1Api.messages(type, requestedPage, pageSize)
            // A stale response returns before finishLoad on purpose, leaving the flags to the
            // request that replaced it.
            if (!isCurrentRequest()) return
            // Validation happens before any state is written, so a rejected page leaves the list,
            // page and hasMore unchanged.
            val merged = mergeMessagePage(messages.value, resp, requestedPage, pageSize, reset)
            messages.value = merged.rows
            hasMore.value = merged.hasMore
            page.value = merged.nextPage
            loadError.value = null
            loadMoreError.value = null
        } catch (e: CancellationException) {
            finishLoad()
            throw e
        } catch (t: Throwable) {
            if (isCurrentRequest()) {
                // A null or blank exception message falls back to the generic network hint. Reset
                // errors go to the full-screen slot and load-more errors go to the list footer.
                val detail = t.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
                if (reset) loadError.value = detail else loadMoreError.value = detail
            }
        }
        // Reached after both success and ordinary failure, so the spinner always stops for the
        // current request.
        finishLoad()
    }
}

/**
 * 消息中心首屏.
 *
 * 头部: 返回 + 标题 + 全部已读 按钮
 * Tab 行: 全部 / 订单 / 业务员 / 系统 / 售后 / 营销  (单选)
 * 列表: MessageCard × N, 点击跳详情并自动标记已读
 * 加载更多: 滚到底触发
 */
@Composable
fun MessageCenterScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabIdx = remember { mutableStateOf(0) }
    val items = remember { mutableStateOf<List<YxjMessage>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val loadMoreError = remember { mutableStateOf<String?>(null) }
    // Shared with loadPage as the generation counter of reset loads.
    val requestToken = remember { mutableIntStateOf(0) }
    val markingReadIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(true) }
    // Must stay within the 1..100 range that mergeMessagePage requires.
    val pageSize = 20

    // Binds all screen state once, so callers only choose between reset and load-more.
    val load: suspend (Boolean) -> Unit = { reset ->
        loadPage(pageSize, requestToken, page, hasMore, items, loadError, loadMoreError, loadingMore, loading, tabIdx, reset)
    }

    // tab 切换: 重新加载
    LaunchedEffect(tabIdx.value) {
        // Runs on first composition and again on every tab change. The key change cancels the
        // previous effect's coroutine before the new reset load starts.
        load(true)
    }

    // LazyColumn 滚到底: 检测是否接近最后一项
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        androidx.compose.runtime.snapshotFlow {
            // With nothing laid out, last falls back to 0.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last to listState.layoutInfo.totalItemsCount
        }.collect { (last, total) ->
            if (total in 1..(last + 2) && hasMore.value && !loading.value && !loadingMore.value && loadMoreError.value == null) {
                load(false)
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(YxjColor.bgPage),
    ) {
        // 头部
        Row(
            Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                tint = Color.White,
            )
            Text(
                "消息中心",
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.18f))
                    // The list and the unread badge change only after a valid acknowledgement.
                    .clickable { scope.launch { markAllMessagesRead(ctx, items) } }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("全部已读", color = Color.White, fontSize = 11.sp)
            }
        }

        // Tab 行 (LazyRow 横滑)
        LazyRow(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Setting tabIdx is all a tab does; the LaunchedEffect keyed on it performs the
            // reload.
            itemsIndexed(MSG_TABS) { idx, t ->
                val on = tabIdx.value == idx
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (on) YxjColor.primary else Color.Transparent)
                        .clickable { tabIdx.value = idx }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "${t.icon} ${t.label}",
                        color = if (on) Color.White else YxjColor.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

        // 列表
        // 加载中且列表为空时显示加载态; "暂无消息"只在未加载且列表为空时显示.
        when {
            // Branch order matters: because a reset empties the list, reset loading and reset
            // errors take the whole area, while load-more states appear only as list footers.
            loading.value && items.value.isEmpty() -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
            }
            loadError.value != null && items.value.isEmpty() -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("消息加载失败", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(loadError.value ?: "请检查网络后重试", color = YxjColor.textHint, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "重新加载",
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .background(YxjColor.primary)
                                .clickable { scope.launch { load(true) } }
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            items.value.isEmpty() -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    YxjEmpty(
                        title = "暂无消息",
                        desc = "有新消息会第一时间通知你",
                    )
                }
            }
            else -> {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                ) {
                    items(items.value) { m ->
                        MessageCard(
                            message = m,
                            // Marks it read (the badge follows) and opens what it refers to.
                            onClick = MessageClickAction(m, scope, nav, markingReadIds, items, ctx),
                        )
                    }
                    // Only one footer is shown: an error first, then the load-more spinner, then
                    // the end marker once hasMore is false.
                    if (loadMoreError.value != null && items.value.isNotEmpty()) {
                        item {
                            Column(
                                Modifier.fillMaxWidth().padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    loadMoreError.value ?: "加载失败，请重试",
                                    color = YxjColor.textHint,
                                    fontSize = 12.sp,
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "点击重试",
                                    color = YxjColor.primary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(18.dp))
                                        .clickable { scope.launch { load(false) } }
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                )
                            }
                        }
                    } else if (loadingMore.value && items.value.isNotEmpty()) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = YxjColor.primary, strokeWidth = 2.dp)
                            }
                        }
                    } else if (!hasMore.value && items.value.isNotEmpty()) {
                        item {
                            Text(
                                "— 没有更多了 —",
                                color = YxjColor.textHint,
                                fontSize = 11.sp,
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 消息卡片 — 一条消息的渲染. */
@Composable
internal fun MessageCard(message: YxjMessage, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 类型徽章
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(typeColor(message.type).copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // A non-blank icon from the message wins; otherwise the icon comes from its type.
            val emoji = message.icon?.takeIf { it.isNotBlank() } ?: typeIcon(message.type)
            Text(emoji, fontSize = 20.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread rows get a bolder title as well as the dot below.
                Text(
                    message.title,
                    modifier = Modifier.weight(1f),
                    color = YxjColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                )
                if (!message.isRead) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(8.dp).clip(CircleShape).background(YxjColor.hot))
                }
            }
            if (!message.body.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(message.body, color = YxjColor.textSecondary, fontSize = 12.sp, maxLines = 2)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    typeLabel(message.type),
                    color = typeColor(message.type),
                    fontSize = 10.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(humanTime(message.createTime), color = YxjColor.textHint, fontSize = 10.sp)
            }
        }
    }
}

/**
 * "refund" and "aftersale" share the same icon here, as they do in typeLabel and typeColor;
 * unknown types fall back to a default.
 */
private fun typeIcon(type: String): String = when (type) {
    "refund" -> "🛠️"
    "system" -> "🔔"
    "order" -> "📦"
    "promo" -> "🎁"
    "sales" -> "👤"
    "aftersale" -> "🛠️"
    else -> "📩"
}

private fun typeLabel(type: String): String = when (type) {
    "refund" -> "售后"
    "system" -> "系统"
    "order" -> "订单"
    "promo" -> "营销"
    "sales" -> "业务员"
    "aftersale" -> "售后"
    else -> "其他"
}

private fun typeColor(type: String): Color = when (type) {
    "system" -> YxjColor.textSecondary
    "order" -> YxjColor.info
    "promo" -> YxjColor.hot
    "sales" -> YxjColor.primary
    "refund" -> YxjColor.warning
    "aftersale" -> YxjColor.warning
    else -> YxjColor.textHint
}

/**
 * Turns a timestamp into relative text. Blank input gives an empty string, and text no pattern
 * accepts is returned unchanged.
 */
private fun humanTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return try {
        // New formatters are built on each call instead of being shared between calls.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA)
        val isoZ = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val isoMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.CHINA)
        val isoDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        // Patterns are tried in list order and the first successful parse wins.
        // DateFormat.parse(String) may stop before the end of the text, so a value with
        // milliseconds can already be accepted by the first pattern.
        val d = listOf(iso, isoZ, isoMs, isoDay)
            .firstNotNullOfOrNull { fmt -> try { fmt.parse(raw) } catch (_: Exception) { null } }
            ?: return raw
        // A timestamp in the future gives a negative diff and shows as the "just now" text. A diff
        // of 7,200,000 ms gives "2 小时前", and 3 days gives "3 天前".
        val diff = System.currentTimeMillis() - d.time
        when {
            diff < 60_000L -> "刚刚"
            diff < 3_600_000L -> "${diff / 60_000} 分钟前"
            diff < 86_400_000L -> "${diff / 3_600_000} 小时前"
            diff < 604_800_000L -> "${diff / 86_400_000} 天前"
            else -> SimpleDateFormat("MM-dd", Locale.CHINA).format(d)
        }
    } catch (_: Exception) {
        raw
    }
}

/**
 * Only an exact match counts; any later reset makes the older token stale.
 */
internal fun isCurrentMessageRequest(requestToken: Int, currentToken: Int): Boolean =
    requestToken == currentToken
