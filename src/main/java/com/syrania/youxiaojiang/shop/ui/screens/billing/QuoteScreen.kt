/*
 * Shows the shop's quote requests as a tab-filtered list, with a dialog to read one quote and a
 * dialog to create one. QuoteScreen keeps the selected tab, the loaded list and the loading and
 * error flags in remembered state. Its local reload() fetches the quotes for the selected tab's
 * status. A keyed LaunchedEffect runs reload() on entry, on every tab change and on every retry. A
 * successful create also runs it through the screen's coroutine scope. A generation counter makes
 * sure a late response cannot overwrite the list of a newer request or of a different tab.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.Quote
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

/**
 * The list position of each tab is what tabIdx stores, so reordering entries changes which filter
 * an index selects. The key is sent as the status filter, except the first entry's blank key,
 * which reload() turns into null so that no status is requested.
 */
internal val QUOTE_TABS = listOf(
    QuoteTab("",          "全部"),
    QuoteTab("pending",   "待回复"),
    QuoteTab("replied",   "已回复"),
    QuoteTab("done",      "已成交"),
    QuoteTab("rejected",  "已驳回"),
)

internal data class QuoteTab(val key: String, val label: String)

@Composable
fun QuoteScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // Index into QUOTE_TABS. It is also a LaunchedEffect key, so changing it cancels the running
    // effect and starts a new reload.
    var tabIdx by remember { mutableStateOf(0) }
    var quotes by remember { mutableStateOf(emptyList<Quote>()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only bumped by the error view's retry. As the second effect key, it re-runs reload() for the
    // same tab without changing the filter.
    var retryKey by remember { mutableStateOf(0) }
    // Incremented at the start of every reload(). Each call compares its own number against this
    // value to tell whether it is still the newest request.
    var reloadGeneration by remember { mutableIntStateOf(0) }

    var showCreate by remember { mutableStateOf(false) }
    var detailFor by remember { mutableStateOf<Quote?>(null) }

    // Only the latest request for the still-selected tab may update the screen state
    suspend fun reload() {
        // Example: two reloads start as generations 3 and 4. If generation 3's response arrives
        // last, it still sees reloadGeneration == 4 and writes nothing.
        val generation = reloadGeneration + 1
        reloadGeneration = generation
        val requestedTab = tabIdx
        loading = true
        loadError = null
        // Cleared before the fetch, so the previous tab's quotes never show under the new tab's
        // label while loading.
        quotes = emptyList()
        try {
            val st = QUOTE_TABS[tabIdx].key.ifBlank { null }
            val list = NetworkModule.yxjP2Api.quotes(st)
            // The tab check also covers reloads started from the create dialog, which run in the
            // screen scope and are not cancelled when the tab changes.
            if (generation == reloadGeneration && tabIdx == requestedTab) quotes = list
        } catch (e: Exception) {
            if (generation == reloadGeneration && tabIdx == requestedTab) loadError = e.message ?: "网络连接异常"
        }
        // A superseded request leaves loading as it is, so the newer request that set it to true
        // is the one that clears it.
        if (generation == reloadGeneration && tabIdx == requestedTab) {
            loading = false
        }
    }

    // Compose cancels the previous run whenever either key changes, so at most one effect-driven
    // reload is active at a time.
    LaunchedEffect(tabIdx, retryKey) { reload() }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }, containerColor = YxjColor.primary, contentColor = Color.White) {
                Icon(Icons.Default.Add, "发起询价")
            }
        },
        containerColor = YxjColor.bgPage
    ) { p ->
        Column(modifier = Modifier.padding(p).fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth().background(YxjColor.primary).padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, null,
                    modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                    tint = Color.White
                )
                Text("💬 询价单", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }

            // Tabs
            LazyRow(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                itemsIndexed(QUOTE_TABS) { i, t ->
                    val sel = i == tabIdx
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) YxjColor.primary else YxjColor.bgPage)
                            .clickable { tabIdx = i }
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    ) {
                        Text(t.label, color = if (sel) Color.White else YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

            // The load state is reduced to a presentation value from the loading flag, the error
            // and the list size, and each branch below gives the body weight(1f) so it fills the
            // space under the tabs.
            when (billingLoadPresentation(loading, loadError, quotes.size)) {
                BillingLoadPresentation.Loading -> Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
                BillingLoadPresentation.Error -> BillingLoadError(
                    "询价记录加载失败", "当前筛选结果未能读取，请重试",
                    onRetry = { retryKey++ }, modifier = Modifier.weight(1f).fillMaxWidth()
                )
                BillingLoadPresentation.Empty -> Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    YxjEmpty("暂无询价记录", "需要大单优惠? 发起询价让业务员报价")
                }
                BillingLoadPresentation.Content, BillingLoadPresentation.StaleContent -> LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp)
                ) {
                    // Quote ids serve as item keys and must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(quotes, key = { it.id }) { q ->
                        QuoteCard(q) { detailFor = q }
                    }
                }
                else -> {}
            }
        }
    }

    // The dialog is closed first, then the current tab is refetched in the screen scope, so the
    // new quote appears if it matches the active filter.
    if (showCreate) CreateQuoteDialog(onDismiss = { showCreate = false }, onCreated = {
        showCreate = false; scope.launch { reload() }
    })
    // Holding the tapped quote doubles as the open flag: a non-null value shows the detail dialog
    // and dismissing it clears it.
    detailFor?.let { q -> QuoteDetailDialog(q) { detailFor = null } }
}

@Composable
internal fun QuoteCard(quote: Quote, onClick: () -> Unit) {
    // Known status codes get a label and colour. Any other code is shown raw in the hint colour,
    // so new server statuses still render.
    val (status, statusColor) = when (quote.status) {
        "pending"  -> "⏳ 待回复" to YxjColor.warning
        "replied"  -> "💬 已回复" to YxjColor.info
        "done"     -> "✅ 已成交" to YxjColor.success
        "rejected" -> "❌ 已驳回" to YxjColor.hot
        else       -> quote.status to YxjColor.textHint
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                quote.productName?.takeIf { it.isNotBlank() } ?: "询价 #${quote.id}",
                modifier = Modifier.weight(1f),
                color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The badge background is the status colour at 14% alpha behind text in the full
            // colour, so each status keeps one hue.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) { Text(status, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
        }
        Spacer(Modifier.height(6.dp))
        Row {
            Text("数量: ", color = YxjColor.textSecondary, fontSize = 12.sp)
            Text("${quote.qty} 件", color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            if (quote.expectedPrice != null) {
                Spacer(Modifier.width(12.dp))
                Text("期望价: ", color = YxjColor.textSecondary, fontSize = 12.sp)
                // The price is formatted through Double to two decimals. For example, 12.5 shows
                // as "¥12.50".
                Text("¥%.2f".format(quote.expectedPrice!!.toDouble()), color = YxjColor.textPrimary, fontSize = 12.sp)
            }
        }
        // The offered price gates the whole reply row, so a reply total without a reply price is
        // never shown on the card.
        if (quote.replyPrice != null) {
            Spacer(Modifier.height(4.dp))
            Row {
                Text("报价: ", color = YxjColor.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text("¥%.2f".format(quote.replyPrice!!.toDouble()), color = YxjColor.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (quote.replyTotal != null) {
                    Spacer(Modifier.width(8.dp))
                    Text("合计 ¥%.2f".format(quote.replyTotal!!.toDouble()), color = YxjColor.primary, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // A missing creation time renders as an empty line instead of a placeholder.
        Text(quote.createTime ?: "", color = YxjColor.textHint, fontSize = 10.sp)
    }
}

@Composable
private fun QuoteDetailDialog(quote: Quote, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("询价 #${quote.id}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                DetailRow("商品", quote.productName ?: "(未指定)")
                DetailRow("数量", "${quote.qty} 件")
                if (quote.expectedPrice != null) DetailRow("期望单价", "¥%.2f".format(quote.expectedPrice!!.toDouble()))
                if (quote.totalBudget != null) DetailRow("总预算", "¥%.2f".format(quote.totalBudget!!.toDouble()))
                // Optional text fields are only listed when non-blank, and the smart cast from the
                // null check lets the nullable value be passed as a String.
                if (!quote.needDate.isNullOrBlank()) DetailRow("需要日期", quote.needDate)
                if (!quote.note.isNullOrBlank()) DetailRow("备注", quote.note)
                DetailRow("提交时间", quote.createTime ?: "—")
                Spacer(Modifier.height(8.dp))
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                Spacer(Modifier.height(8.dp))
                Text("业务员回复", color = YxjColor.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // A null reply price is treated as "not yet replied", and the reply total, note
                // and time rows are then skipped even if present.
                if (quote.replyPrice == null) Text("尚未回复", color = YxjColor.textHint, fontSize = 12.sp)
                else {
                    DetailRow("报价", "¥%.2f / 件".format(quote.replyPrice!!.toDouble()))
                    if (quote.replyTotal != null) DetailRow("合计", "¥%.2f".format(quote.replyTotal!!.toDouble()))
                    if (!quote.replyNote.isNullOrBlank()) DetailRow("说明", quote.replyNote)
                    if (!quote.replyAt.isNullOrBlank()) DetailRow("回复时间", quote.replyAt)
                }
            }
        }
    )
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The fixed 72dp label width lines up every value in one column, and Alignment.Top keeps
    // labels at the first line when a value wraps.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(72.dp), color = YxjColor.textSecondary, fontSize = 12.sp)
        Text(value, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun CreateQuoteDialog(onDismiss: () -> Unit, onCreated: () -> Unit) {
    // The context and this dialog's own scope are handed to the submit action, so a submit started
    // here is tied to the dialog's lifetime, not the screen's.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field is kept as a MutableState holder instead of a delegated var, so the same object
    // can be passed to the change handlers and the submit action, which read and write it
    // directly.
    val productIdText = remember { mutableStateOf("") }
    val productName = remember { mutableStateOf("") }
    // The quantity starts at "1", so the required field is filled unless the user clears it.
    val qtyText = remember { mutableStateOf("1") }
    val expectedPriceText = remember { mutableStateOf("") }
    val totalBudgetText = remember { mutableStateOf("") }
    val needDate = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // While true, the confirm button is disabled, which blocks a second submit of the same form.
    val submitting = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = CreateQuoteDialogSubmitAction(ctx, scope, qtyText, productIdText, productName, onCreated,
                    submitting, expectedPriceText, totalBudgetText, needDate, note),
                enabled = !submitting.value,
            ) { CreateQuoteDialogButtonText(submitting) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("发起询价") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Each field displays only its state value, so typed text appears only if the
                // handler built from that state writes it back.
                OutlinedTextField(value = productIdText.value, onValueChange = ProductIdFilter(productIdText), label = { Text("商品 ID (可选)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = productName.value, onValueChange = ProductNameChange(productName), label = { Text("商品名") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = qtyText.value, onValueChange = QtyFilter(qtyText), label = { Text("数量 *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = expectedPriceText.value, onValueChange = ExpectedPriceFilter(expectedPriceText), label = { Text("期望单价 (元)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = totalBudgetText.value, onValueChange = TotalBudgetFilter(totalBudgetText), label = { Text("总预算 (元)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = needDate.value, onValueChange = NeedDateChange(needDate), label = { Text("需要日期 (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Unlike the other fields, the note is multi-line, taking two to four visible
                // lines.
                OutlinedTextField(value = note.value, onValueChange = NoteChange(note), label = { Text("备注说明") }, modifier = Modifier.fillMaxWidth(), maxLines = 4, minLines = 2)
            }
        }
    )
}

/**
 * Blank input and any text BigDecimal cannot parse both give null. For example, "12.50" gives
 * 12.50, while "" and "abc" give null.
 */
private fun String.toBigDecimalOrNull(): java.math.BigDecimal? = try {
    if (isBlank()) null else java.math.BigDecimal(this)
} catch (e: Exception) { null }
