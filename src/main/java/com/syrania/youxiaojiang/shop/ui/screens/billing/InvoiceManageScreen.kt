/*
 * Shows the user's invoice records, filtered by a row of status tabs, and lets them apply for a
 * new invoice from a dialog. Selecting a tab or pressing retry restarts a keyed effect that
 * reloads the list into state holders the screen owns, and each load is stamped with a generation
 * number so an older, slower response cannot overwrite a newer one. The apply dialog fetches
 * invoice headers and eligible orders, submits the chosen pair through `applyInvoice`, and then
 * closes and triggers the same reload. Each invoice card opens its PDF only after
 * `normalizedInvoicePdfUrl` has accepted the link.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.syrania.youxiaojiang.shop.data.model.Invoice
import com.syrania.youxiaojiang.shop.data.model.InvoiceApplyRequest
import com.syrania.youxiaojiang.shop.data.model.InvoiceEligibleOrder
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.math.BigDecimal
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Each tab's position in this list is the index stored in the screen's tab state. The first entry
 * has a blank key, which `reload` turns into a null filter so every status is requested.
 */
internal val INV_TABS = listOf(InvTab("", "全部"), InvTab("pending", "待审批"),
    InvTab("approved", "已审批"), InvTab("issued", "已开具"), InvTab("rejected", "已驳回"),
    InvTab("red_issued", "已红冲"))

// key is the status filter sent to invoices(); blank means all.
internal data class InvTab(val key: String, val label: String)

@Composable
fun InvoiceManageScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // These holders are kept as `MutableState` objects rather than only delegated vars so the same
    // instances can be handed to the reload function, which reads and writes them outside
    // composition.
    val tabIdxState = remember { mutableStateOf(0) }
    var tabIdx by tabIdxState
    val listState = remember { mutableStateOf<List<Invoice>>(emptyList()) }
    val list by listState
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    var retryKey by remember { mutableStateOf(0) }
    // This is a generation counter shared by every reload started from this screen. It is only
    // ever incremented, so a larger value always means a later request.
    val reloadGeneration = remember { mutableIntStateOf(0) }
    var showApply by remember { mutableStateOf(false) }

    // 以代次号丢弃过期的加载结果
    suspend fun reload() {
        // Every call takes a new generation number in reload below. Loads from a tab change and
        // from a submitted application can overlap, so only the newest one updates the loading
        // flag, error and list. The status filter is read from the tab at call time. Changing the
        // tab keys the effect below and starts a fresh reload.
        reloadInvoices(reloadGeneration, tabIdxState, isLoadingState, loadErrorState, listState)
    }

    // Changing either key cancels the running effect and starts a new reload. Bumping `retryKey`
    // therefore reloads the same tab without changing any filter.
    LaunchedEffect(tabIdx, retryKey) { reload() }

    Scaffold(
        floatingActionButton = {
            // + 申请开票（悬浮按钮）
            FloatingActionButton(onClick = { showApply = true },
                containerColor = YxjColor.primary, contentColor = Color.White) { Text("+") }
        },
        containerColor = YxjColor.bgPage
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // 主色顶栏：返回 + 标题 + 白色半透明 pill 入口
            Row(
                Modifier.fillMaxWidth().background(YxjColor.primary)
                    .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back arrow simply pops this destination from the navigation stack.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                    Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
                Text("发票管理", color = Color.White, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // 管理抬头：白色 18% 透明度 pill
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable { nav.navigate("invoice_header_list") }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text("管理抬头", color = Color.White, fontSize = 11.sp)
                }
            }
            // 横向滑动 Tab（全部 / 待审批 / 已审批 / 已开具 / 已驳回 / 已红冲）
            LazyRow(
                Modifier.fillMaxWidth().background(Color.White).padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Tabs are keyed by position, so tapping one stores `i` in `tabIdx`, and that
                // change restarts the effect keyed on the tab.
                items(INV_TABS.size) { i ->
                    val sel = tabIdx == i
                    Text(INV_TABS[i].label, color = if (sel) Color.White else YxjColor.textSecondary,
                        fontSize = 13.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (sel) YxjColor.primary else YxjColor.bgPage)
                            .clickable { tabIdx = i }
                            .padding(horizontal = 14.dp, vertical = 7.dp))
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

            // The body is chosen from the loading flag, the error and the list size. Because a
            // reload empties the list before fetching, a running load shows the spinner rather
            // than the previous tab's rows.
            when (billingLoadPresentation(isLoading, loadError, list.size)) {
                BillingLoadPresentation.Loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
                BillingLoadPresentation.Error -> BillingLoadError(
                    "发票记录加载失败", "当前筛选结果未能读取，请重试",
                    { retryKey += 1 }, Modifier.weight(1f).fillMaxWidth())
                BillingLoadPresentation.Empty -> Box(Modifier.weight(1f).fillMaxWidth()) {
                    YxjEmpty("暂无发票记录", "点击右下角 ➕ 申请开票")
                }
                // Both content states render the same list from the shared `listState` holder.
                BillingLoadPresentation.Content, BillingLoadPresentation.StaleContent -> {
                    LazyColumn(contentPadding = PaddingValues(12.dp), modifier = Modifier.weight(1f).fillMaxWidth(),
                        content = InvoicesListContent(listState))
                }
            }
        }
    }

    // 申请开票弹窗
    if (showApply) {
        // The first callback only hides the dialog. The second hides it and launches a reload in
        // the screen's scope, so the list refreshes even though the dialog's own scope leaves
        // composition along with it.
        ApplyInvoiceDialog(
            { showApply = false },
            { showApply = false; scope.launch { reload() } },
        )
    }
}

// State getters and setters used by the invoice list screen, and the suspend reload that fetches
// invoices for the selected tab.

////////////////////////////////////////////////////////////////////////////////
// 页面容器状态提升
////////////////////////////////////////////////////////////////////////////////

private fun getTabIndex(state: MutableState<Int>): Int = state.value
/**
 * Each get/set pair wraps one state holder so `reload` can read and write the screen's state by
 * reference.
 */
private fun setTabIndex(state: MutableState<Int>, i: Int) { state.value = i }

private fun getInvoices(state: MutableState<List<Invoice>>): List<Invoice> = state.value
private fun setInvoices(state: MutableState<List<Invoice>>, v: List<Invoice>) { state.value = v }

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getErrorMessage(state: MutableState<String?>): String? = state.value
private fun setErrorMessage(state: MutableState<String?>, v: String?) { state.value = v }

private fun getPage(state: MutableState<Int>): Int = state.value
private fun setPage(state: MutableState<Int>, i: Int) { state.value = i }

/**
 * The request counter is a `MutableIntState`, so it is read and written through `intValue` instead
 * of `value`.
 */
private fun getRequestId(state: MutableIntState): Int = state.intValue
private fun setRequestId(state: MutableIntState, i: Int) { state.intValue = i }

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setRefreshing(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// ============================================================================
// 数据加载
// ============================================================================

internal suspend fun reload(
    requestId: MutableIntState,
    tabIndex: MutableState<Int>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    invoices: MutableState<List<Invoice>>,
) {
    // The counter is incremented before anything else, so any response still in flight from an
    // earlier call no longer matches and will be ignored.
    setRequestId(requestId, getRequestId(requestId) + 1)
    val rid = getRequestId(requestId)
    // Captures the tab that this request was made for. The checks after the network call compare
    // against it, so a tab switch during the fetch also discards the result.
    val cur = getTabIndex(tabIndex)
    setLoading(loading, true)
    setErrorMessage(errorMessage, null)
    // Clears the old rows before the fetch starts, so no data from a previous filter stays visible
    // while this one loads.
    setInvoices(invoices, emptyList())
    // Results are applied only if no newer reload has started and the tab is unchanged.
    try {
        // Maps the tab index to its status key. For example, index 3 gives "issued", while index 0
        // gives a blank key, which becomes null.
        val key = INV_TABS[getTabIndex(tabIndex)].key.ifBlank { null }
        val res = NetworkModule.yxjP2Api.invoices(key)
        if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur) setInvoices(invoices, res)
    } catch (e: Exception) {
        if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur)
            // Stores the exception's message, or a generic network text when the message is null,
            // but only for the request that is still current.
            setErrorMessage(errorMessage, e.message ?: "网络连接异常")
    }
    // The loading flag is cleared only by the current request. A superseded request leaves it
    // alone, so the newer request's spinner stays visible until that request finishes.
    if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur) setLoading(loading, false)
}

// Draws a single invoice card with its status badge and, once issued, a link to the invoice PDF.
@Composable
internal fun InvoiceCard(invoice: Invoice) {
    val context: Context = LocalContext.current
    // Maps each known status to a label and a badge colour. An unrecognised status is shown as its
    // raw string in the hint colour, so new server statuses still display.
    val (statusLabel, statusColor) = when (invoice.status) {
        "pending" -> "待审批" to YxjColor.warning
        "approved" -> "已审批" to YxjColor.info
        "issued" -> "已开票" to YxjColor.success
        "rejected" -> "已驳回" to YxjColor.hot
        "red_issued" -> "已红冲" to YxjColor.textHint
        else -> invoice.status to YxjColor.textHint
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank invoice number is shown as a placeholder, which is the normal case
            // before an invoice has been issued.
            Text(
                invoice.invoiceNo?.takeIf { it.isNotBlank() } ?: "待开票",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = YxjColor.textPrimary,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(statusLabel, fontSize = 11.sp, color = statusColor, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            Text("金额: ", fontSize = 12.sp, color = YxjColor.textSecondary)
            Text(
                "¥%.2f".format(invoice.grossAmount.toDouble()),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = YxjColor.primary,
            )
            // The tax amount is optional and its label is drawn only when it is present.
            if (invoice.taxAmount != null) {
                Spacer(Modifier.width(12.dp))
                Text("税额: ", fontSize = 12.sp, color = YxjColor.textSecondary)
                Text("¥%.2f".format(invoice.taxAmount.toDouble()), fontSize = 12.sp, color = YxjColor.textPrimary)
            }
        }
        if (!invoice.orderNo.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("业务订单号：${invoice.orderNo}", fontSize = 11.sp, color = YxjColor.textSecondary)
        }
        if (!invoice.taxItemName.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            // The tax rate is stored as a fraction and shown as a percentage. For example, 0.13
            // times 100 is 13.00, which `stripTrailingZeros` and `toPlainString` turn into "13",
            // and 0.065 becomes "6.5". A null rate shows a dash.
            val rateStr = invoice.taxRate?.multiply(BigDecimal(100))?.stripTrailingZeros()?.toPlainString() ?: "—"
            Text("税目：${invoice.taxItemName} · 税率 $rateStr%", fontSize = 11.sp, color = YxjColor.textSecondary)
        }
        if (!invoice.applyReason.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("申请理由: ${invoice.applyReason}", fontSize = 11.sp, color = YxjColor.textSecondary, maxLines = 2)
        }
        // A reject reason is shown only while the status is "rejected", even if the field has a
        // value in some other state.
        if (!invoice.rejectReason.isNullOrBlank() && invoice.status == "rejected") {
            Spacer(Modifier.height(4.dp))
            Text("驳回原因: ${invoice.rejectReason}", fontSize = 11.sp, color = YxjColor.hot)
        }

        // 已开票 + 有可信发票 PDF URL → 按钮入口
        val pdfUrl = normalizedInvoicePdfUrl(invoice.invoiceFileUrl)
        // The PDF entry needs both conditions: the URL must pass `normalizedInvoicePdfUrl` and the
        // invoice status must be "issued". Other statuses never show the link.
        if (pdfUrl != null && invoice.status == "issued") {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(YxjColor.info.copy(alpha = 0.1f))
                    .clickable {
                        try {
                            // Hands the already vetted https URL to any app that can view it.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)))
                        } catch (e: Throwable) {
                            // Any failure to start the activity, such as no app being able to
                            // handle the URL, becomes a short toast instead of a crash.
                            Toast.makeText(context, "无法打开电子发票", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = YxjColor.info, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                Text("查看电子发票", fontSize = 11.sp, color = YxjColor.info)
            }
        }

        Spacer(Modifier.height(6.dp))
        // A missing creation time renders as an empty line rather than the text "null".
        Text(invoice.createTime ?: "", fontSize = 10.sp, color = YxjColor.textHint)
    }
}

// Dialog that loads eligible orders and invoice headers, lets the user pick one of each,
// and submits the invoice request.
@Composable
private fun ApplyInvoiceDialog(
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved across recreation, so every submit attempt made from this dialog instance sends the
    // same request ID, including retries after a failure.
    val clientRequestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var loadGeneration by remember { mutableIntStateOf(0) }
    var orderLoading by remember { mutableStateOf(true) }
    var headerLoading by remember { mutableStateOf(true) }
    var orderError by remember { mutableStateOf<String?>(null) }
    var headerError by remember { mutableStateOf<String?>(null) }
    var headers by remember { mutableStateOf<List<InvoiceHeader>>(emptyList()) }
    var selectedHeaderId by remember { mutableStateOf<Long?>(null) }
    var orders by remember { mutableStateOf<List<InvoiceEligibleOrder>>(emptyList()) }
    var selectedOrderId by remember { mutableStateOf<String?>(null) }
    var reason by remember { mutableStateOf("") }
    var retryKey by remember { mutableStateOf(0) }
    var submitting by remember { mutableStateOf(false) }

    LaunchedEffect(retryKey) {
        // Increments the generation and records it. After both requests return, the results are
        // applied only if no other load has incremented it in the meantime.
        val generation = ++loadGeneration
        orderLoading = true
        headerLoading = true
        orderError = null
        headerError = null
        // Headers are fetched first and then eligible orders, one after the other. Each call is
        // wrapped separately, so one failing does not discard the other's result.
        val headerResult = runCatching { NetworkModule.yxjP2Api.headers() }
        val orderResult = runCatching { NetworkModule.yxjP2Api.invoiceEligibleOrders() }
        // A newer load has started meanwhile; drop these results.
        if (generation != loadGeneration) return@LaunchedEffect
        headerResult
            .onSuccess {
                headers = it
                val headerIds = it.mapNotNull { header -> header.id }
                // Keeps the user's current header choice if it still exists. Otherwise it picks
                // the default header, and failing that the first one. For example, ids [3, 7] with
                // 7 marked default and no previous choice selects 7. An empty list leaves the
                // selection null.
                if (selectedHeaderId !in headerIds) {
                    selectedHeaderId = it.firstOrNull { header -> header.isDefault == true }?.id ?: it.firstOrNull()?.id
                }
            }
            .onFailure {
                headers = emptyList()
                selectedHeaderId = null
                headerError = it.message ?: "网络连接异常"
            }
        orderResult
            .onSuccess {
                orders = it
                // Unlike headers, orders are never auto-selected. A previous choice is kept only
                // if that order is still eligible, and is cleared otherwise.
                if (selectedOrderId !in it.map { order -> order.orderId }) selectedOrderId = null
            }
            .onFailure {
                orders = emptyList()
                selectedOrderId = null
                orderError = it.message ?: "网络连接异常"
            }
        // Both loading flags are cleared together only after both requests have finished, so the
        // two sections leave their loading rows at the same time.
        orderLoading = false
        headerLoading = false
    }

    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                val orderId = selectedOrderId ?: return@TextButton
                val headerId = selectedHeaderId ?: return@TextButton
                if (submitting) return@TextButton
                submitting = true
                scope.launch {
                    // The reason is trimmed and may be empty. The header id is sent as a string.
                    val body = InvoiceApplyRequest(
                        orderId = orderId, headerId = headerId.toString(),
                        requestId = clientRequestId, reason = reason.trim()
                    )
                    runCatching { NetworkModule.yxjP2Api.applyInvoice(body) }
                        .onSuccess {
                            Toast.makeText(context, "开票申请已提交，请等待商家审核", Toast.LENGTH_SHORT).show()
                            // On success `submitting` stays true, so both buttons remain disabled
                            // until the caller removes the dialog.
                            onSubmitted()
                        }
                        .onFailure {
                            // On failure the buttons are re-enabled so the user can retry with the
                            // same request ID.
                            submitting = false
                            Toast.makeText(context, it.message ?: "提交失败", Toast.LENGTH_SHORT).show()
                        }
                }
                },
                enabled = !submitting && !headerLoading && !orderLoading &&
                    headerError == null && orderError == null &&
                    selectedOrderId != null && selectedHeaderId != null
            ) { Text(if (submitting) "提交中…" else "提交申请") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !submitting) { Text("取消") } },
        title = { Text("申请开发票", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("选择可开票订单", color = YxjColor.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                when {
                    orderLoading -> LoadRow("正在读取可开票订单")
                    // Retry in either section increments `retryKey`, which reloads both orders and
                    // headers, not only the one that failed.
                    orderError != null -> RetryRow("可开票订单加载失败") { retryKey++ }
                    orders.isEmpty() -> Text("暂无可开票订单", color = YxjColor.textHint, fontSize = 11.sp)
                    else -> orders.forEach { item ->
                        val selected = item.orderId == selectedOrderId
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) YxjColor.primary.copy(alpha = 0.10f) else YxjColor.bgPaperWarm)
                                .clickable(enabled = !submitting) { selectedOrderId = item.orderId }
                                .padding(9.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) YxjColor.primary else YxjColor.stroke)
                            )
                            Spacer(Modifier.width(7.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    item.orderNo?.takeIf { it.isNotBlank() } ?: "业务订单号不可用",
                                    color = YxjColor.textPrimary, fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // Shows the invoiceable amount with `toPlainString`, so a value
                                // such as 1E+3 appears as 1000 rather than in exponent form.
                                Text(
                                    "可开票金额 ¥${item.invoiceableAmount.toPlainString()} · ${item.taxItemName}",
                                    color = YxjColor.textSecondary, fontSize = 10.sp
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("选择开票抬头", color = YxjColor.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                when {
                    headerLoading -> LoadRow("正在读取开票抬头")
                    headerError != null -> RetryRow("抬头加载失败") { retryKey++ }
                    headers.isEmpty() -> Text(
                        "暂无抬头，请先在“管理抬头”中新建", color = YxjColor.textHint, fontSize = 11.sp
                    )
                    else -> headers.forEach { h ->
                        val selected = h.id == selectedHeaderId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) YxjColor.primary.copy(alpha = 0.10f) else YxjColor.bgPaperWarm)
                                .clickable(enabled = !submitting && h.id != null) { selectedHeaderId = h.id }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) YxjColor.primary else YxjColor.stroke)
                            )
                            Spacer(Modifier.width(6.dp))
                            Column(Modifier.weight(1f)) {
                                Text(h.title, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                // The header type is shown through `typeLabel`, so an unknown type
                                // appears as its raw string.
                                Text(typeLabel(h.type), color = YxjColor.textSecondary, fontSize = 10.sp)
                            }
                            if (h.isDefault == true) Text("默认", color = YxjColor.info, fontSize = 10.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The note is optional. It is trimmed when it is placed into the apply request.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("申请备注(选填)") },
                    maxLines = 4,
                    minLines = 2
                )
            }
        }
    )
}

@Composable
private fun LoadRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Compact spinner used in place of a section's content while that section is loading.
        CircularProgressIndicator(Modifier.size(18.dp), color = YxjColor.primary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 11.sp, color = YxjColor.textHint)
    }
}

@Composable
private fun RetryRow(text: String, onRetry: () -> Unit) {
    // The whole row is clickable, not only the retry text, and it calls `onRetry` directly.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(YxjColor.warning.copy(alpha = 0.12f))
            .clickable(onClick = onRetry)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, fontSize = 11.sp, color = YxjColor.warning, modifier = Modifier.weight(1f))
        Text("重试", fontSize = 11.sp, color = YxjColor.primary)
    }
}

// Accepts only upload-relative PDF paths or plain https PDF links on the known hosts; anything else yields null.
fun normalizedInvoicePdfUrl(raw: String?): String? {
    // Rejects null, blank and over-long input. Whitespace is trimmed before the 500-character
    // limit is checked.
    val value = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 500 } ?: return null
    // Any backslash or ".." anywhere in the value rejects it, before either the path branch or URI
    // parsing runs.
    if ('\\' in value || ".." in value) return null
    if (Regex("""^/uploads/invoices/[A-Za-z0-9/_-]+\.pdf$""").matches(value)) {
        return "https://api.vendor-a.example$value"
    }
    // An unparseable value, such as one containing spaces, throws inside `URI` and is turned into
    // null by `getOrNull`.
    return runCatching {
        val uri = URI(value).normalize()
        val host = uri.host?.lowercase(Locale.ROOT)
        val allowed = setOf(
            "api.vendor-a.example", "files.vendor-a.example", "vendor-a.example",
            "api.vendor-b.example", "files.vendor-b.example", "vendor-b.example"
        )
        if (host == null || !uri.scheme.equals("https", ignoreCase = true) || host !in allowed ||
            uri.userInfo != null || uri.port != -1 || uri.query != null || uri.fragment != null ||
            !uri.path.lowercase(Locale.ROOT).endsWith(".pdf")
        ) null else uri.toASCIIString()
    }.getOrNull()
}

/**
 * Maps a header type code to a display label. Unknown codes are returned unchanged.
 */
fun typeLabel(type: String): String = when (type) {
    "special_vat" -> "专票 · 增值税"
    "personal" -> "个人"
    "company" -> "普票 · 单位"
    else -> type
}
