/*
 * Shows a monthly billing screen with a card for the current period and a list of past statements,
 * both loaded from NetworkModule.yxjP2Api inside one LaunchedEffect keyed on retryKey. Raising
 * that key from either error card clears and reloads both sections. Tapping a statement opens a
 * dialog: openStatementPdf either uses the statement's own pdfUrl or fetches one. A generation
 * counter, shared with closePdfDialog and checked by isCurrentStatementPdfRequest, drops fetch
 * results that arrive after the dialog was closed or opened again. The dialog's confirm button
 * either passes the link to openPdfInBrowser or retries the fetch.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.validatedPublicHttpsUrl
import com.syrania.youxiaojiang.shop.data.model.BillingCurrent
import com.syrania.youxiaojiang.shop.data.model.BillingStatement
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 月度账单: 本期账单 + 历史账单列表
 */
@Composable
fun MonthlyBillingScreen(nav: NavController) {
    // Read here in composition because the click lambdas that later need a Context for toasts and
    // startActivity cannot read LocalContext themselves.
    val context = LocalContext.current
    // PDF fetches launched on this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The two sections load and fail on their own, so each has its own data, loading flag and
    // error message.
    var current by remember { mutableStateOf<BillingCurrent?>(null) }
    var statements by remember { mutableStateOf<List<BillingStatement>>(emptyList()) }
    // Both loading flags start true, so the first frame shows the full-screen spinner before the
    // effect has run.
    var currentLoading by remember { mutableStateOf(true) }
    var statementsLoading by remember { mutableStateOf(true) }
    var currentError by remember { mutableStateOf<String?>(null) }
    var statementsError by remember { mutableStateOf<String?>(null) }
    // Raising this restarts the LaunchedEffect below, which cancels any load still running and
    // starts over.
    var retryKey by remember { mutableStateOf(0) }

    // The dialog is shown exactly while this is non-null, and it shows this statement's figures.
    var pdfDialogFor by remember { mutableStateOf<BillingStatement?>(null) }
    var pdfUrl by remember { mutableStateOf<String?>(null) }
    var pdfLoading by remember { mutableStateOf(false) }
    var pdfError by remember { mutableStateOf<String?>(null) }
    // Raised on every open and every close; a fetch keeps the value it started with and writes
    // results only if that value is still current. Example: open A (1), close (2), then A's reply
    // arrives carrying 1, so it is dropped.
    var pdfRequestGeneration by remember { mutableIntStateOf(0) }

    // Opens the dialog for a statement, then fetches a link only when the statement has none;
    // reopening the same statement also starts a new generation.
    suspend fun openStatementPdf(statement: BillingStatement) {
        pdfRequestGeneration += 1
        val generation = pdfRequestGeneration
        pdfDialogFor = statement
        // A blank link counts as missing, so it leads to a server fetch.
        pdfUrl = statement.pdfUrl?.takeIf { it.isNotBlank() }
        pdfError = null
        // When the statement already carries a link, no request is made and the dialog shows the
        // link at once.
        pdfLoading = pdfUrl == null
        if (!pdfLoading) return

        // The reply is looked up under the key pdfUrl; a value that is not a String, or is blank,
        // counts as missing.
        runCatching { NetworkModule.yxjP2Api.statementPdf(statement.id) }
            .onSuccess {
                // Results are applied only if the dialog still shows this statement and no open or
                // close has happened since this call began.
                if (isCurrentStatementPdfRequest(pdfDialogFor?.id, pdfRequestGeneration, statement.id, generation)) {
                    pdfUrl = (it["pdfUrl"] as? String)?.takeIf(String::isNotBlank)
                    // A successful reply without a usable link is recorded as an error, so the
                    // dialog offers a retry rather than the plain no-PDF text.
                    if (pdfUrl == null) pdfError = "服务端未返回可用的 PDF 链接"
                }
            }
            .onFailure {
                // Falls back to fixed text when the exception carries no message.
                if (isCurrentStatementPdfRequest(pdfDialogFor?.id, pdfRequestGeneration, statement.id, generation)) pdfError = it.message ?: "PDF 获取失败"
            }
        // A stale request must not clear the spinner of a newer one. Example: a retry starts
        // generation 2 while generation 1 is still running; when 1 finishes it is skipped, and
        // only 2 clears loading.
        if (isCurrentStatementPdfRequest(pdfDialogFor?.id, pdfRequestGeneration, statement.id, generation)) {
            pdfLoading = false
        }
    }

    // Raising the generation makes any fetch still running discard its result, and the reset lets
    // the next open start clean.
    fun closePdfDialog() {
        pdfRequestGeneration += 1
        pdfDialogFor = null
        pdfUrl = null
        pdfError = null
        pdfLoading = false
    }

    // Runs on entry and on each retryKey change. It clears old data so stale figures never sit
    // beside an error, then requests the current bill and only after that the statement list.
    LaunchedEffect(retryKey) {
        currentLoading = true
        statementsLoading = true
        currentError = null
        statementsError = null
        current = null
        statements = emptyList()
        try {
            current = NetworkModule.yxjP2Api.billingCurrent()
        } catch (e: Exception) {
            // Cancellation comes from a restart or from leaving the screen; rethrowing lets the
            // effect stop instead of showing it as a network error.
            if (e is CancellationException) throw e
            currentError = e.message ?: "网络连接异常"
        }
        // Cleared before the second request, so the current card can appear and the full-screen
        // spinner gives way while the list is still loading.
        currentLoading = false
        try {
            statements = NetworkModule.yxjP2Api.statements()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            statementsError = e.message ?: "网络连接异常"
        }
        statementsLoading = false
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null,
                tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp)
            )
            Text("📊 月结账单", color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // The full-screen spinner needs both sections loading; once either one finishes, the list
        // shows a placeholder for the section that is still pending.
        if (currentLoading && statementsLoading) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp)
            ) {
                // 本期账单
                if (currentLoading) {
                    item { CurrentBillingLoadingCard() }
                } else if (currentError != null) {
                    // Both error cards raise the same key, so retrying either section reloads
                    // both.
                    item { ErrorCard(currentError!!) { retryKey++ } }
                } else if (current != null) {
                    item {
                        // When nothing is loading, there is no error and current is null, this
                        // section renders nothing at all.
                        current?.let { CurrentBillingCard(it, onViewOrders = { nav.navigate(Routes.orderList()) }) }
                    }
                }

                item {
                    Spacer(Modifier.height(12.dp))
                    // The count comes from the list, so it reads 0 while loading and after a
                    // failure.
                    Text("历史账单 (${statements.size} 期)",
                        color = YxjColor.textPrimary, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                }

                if (statementsLoading) {
                    item { StatementLoadingCard() }
                } else if (statementsError != null) {
                    item { ErrorCard(statementsError!!) { retryKey++ } }
                } else if (statements.isEmpty()) {
                    item { EmptyCard("暂无历史账单") }
                } else {
                    // Each tap launches a fetch on the screen scope; a later call raises the
                    // generation, so the earlier request's result is ignored.
                    items(statements) { st ->
                        StatementCard(st) {
                            scope.launch {
                                openStatementPdf(st)
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // PDF 弹窗
    pdfDialogFor?.let { st ->
        AlertDialog(
            onDismissRequest = {
                closePdfDialog()
            },
            title = { Text("账单详情 · ${st.periodStart}~${st.periodEnd}") },
            text = {
                Column {
                    StatementRow("订单数", "${st.orderCount} 单")
                    // Amounts are turned into Double and shown with two decimals, so 12.5 appears
                    // as ¥12.50.
                    StatementRow("应付总额", "¥%.2f".format(st.totalAmount.toDouble()))
                    StatementRow("已付", "¥%.2f".format(st.paidAmount.toDouble()))
                    StatementRow("未付", "¥%.2f".format(st.unpaidAmount.toDouble()))
                    // The due-date row is skipped when the value is null or blank; that check also
                    // lets the value pass as a non-null String.
                    if (!st.dueDate.isNullOrBlank()) {
                        StatementRow("截止日", st.dueDate)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Branch order decides what shows: a running fetch comes first, then a link,
                    // then an error message.
                    when {
                        pdfLoading -> {
                            Text("PDF 生成中...", color = YxjColor.textHint, fontSize = 12.sp)
                        }
                        !pdfUrl.isNullOrBlank() -> {
                            Text("PDF 链接已生成,可复制到浏览器下载:",
                                color = YxjColor.textSecondary, fontSize = 12.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(pdfUrl!!,
                                color = YxjColor.info,
                                fontSize = 10.sp,
                                maxLines = 3)
                        }
                        pdfError != null -> {
                            Text("PDF 获取失败：$pdfError",
                                color = YxjColor.hot, fontSize = 12.sp)
                        }
                        else -> {
                            Text("暂无 PDF 文件", color = YxjColor.textHint, fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = {
                if (!pdfUrl.isNullOrBlank()) {
                    // The link is passed as a lambda, so it is read when the button is tapped
                    // rather than when the dialog was drawn; while loading, no confirm button is
                    // shown.
                    TextButton(onClick = { openPdfInBrowser(context, { pdfUrl })   }) { Text("打开浏览器") }
                } else if (pdfError != null) {
                    TextButton(onClick = {
                        scope.launch {
                            // A retry goes through the same path: since the statement has no
                            // usable link of its own, it fetches again under a new generation.
                            openStatementPdf(st)
                        }
                    }) { Text("重试") }
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    closePdfDialog()
                }) { Text("关闭") }
            }
        )
    }
}

// 仅当弹窗仍对应同一账单且期间没有发起新的请求时,才应用 PDF 请求结果
fun isCurrentStatementPdfRequest(activeStatementId: Long?, activeGeneration: Int, requestedStatementId: Long, requestedGeneration: Int): Boolean {
    // All three conditions must hold. Example: a dialog on statement 7 at generation 3 accepts a
    // result requested for 7 at generation 3, rejects the same result after a close has moved it
    // to 4, and rejects any id of 0 or below.
    return activeStatementId == requestedStatementId && requestedStatementId > 0 && activeGeneration == requestedGeneration
}

/**
 * Gradient card for the current period: total, paid and unpaid amounts, a credit-usage bar and a
 * button that runs onViewOrders.
 */
@Composable
private fun CurrentBillingCard(current: BillingCurrent, onViewOrders: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
            .padding(18.dp)
    ) {
        Text(
            "本期账单 (${current.periodStart} ~ ${current.periodEnd})",
            color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("%.2f".format(current.totalAmount.toDouble()),
                color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text("共 ${current.orderCount} 单",
            color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text("已付", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Text("¥%.2f".format(current.paidAmount.toDouble()), color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(Modifier.weight(1f)) {
                Text("未付", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Text("¥%.2f".format(current.unpaidAmount.toDouble()), color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(14.dp))
        val limit = current.monthlyCreditLimit.toDouble()
        val unpaid = current.unpaidAmount.toDouble()
        // Unpaid divided by limit, floored at 0; a limit of 0 or below gives 0, which avoids
        // dividing by zero. Example: 900 of 1000 gives 0.9 and the warning color; 1200 of 1000
        // gives 1.2 and the hot color.
        val ratio = if (limit > 0) (unpaid / limit).coerceAtLeast(0.0) else 0.0
        val barColor = when {
            ratio < 0.8 -> YxjColor.success
            ratio < 1.0 -> YxjColor.warning
            else -> YxjColor.hot
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("信用额度", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Whole yuan only, so 999.60 shows as ¥1000 even though the figures above keep two
            // decimals.
            Text("¥%.0f / ¥%.0f".format(unpaid, limit),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.25f))
        ) {
            // The width is capped at the full track, while color and the over-limit notice still
            // use the uncapped ratio.
            Box(
                Modifier
                    .fillMaxWidth(ratio.coerceAtMost(1.0).toFloat())
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp))
                    .background(barColor)
            )
        }
        // Also shown at exactly 100%, matching the hot-color branch.
        if (ratio >= 1.0) {
            Spacer(Modifier.height(6.dp))
            Text("⚠️ 已超信用额度,请尽快还款", color = Color.White,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(14.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.22f))
                .clickable { onViewOrders() },
            Alignment.Center
        ) {
            Text("📋 查看本月订单", color = Color.White,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Row for one past statement. The three known status codes get a label and a color; any other code
 * is shown as it is, in hint color.
 */
@Composable
private fun StatementCard(statement: BillingStatement, onClick: () -> Unit) {
    val (statusLabel, statusColor) = when (statement.status) {
        "overdue" -> "⚠️ 已逾期" to YxjColor.hot
        "unpaid" -> "⏳ 待结算" to YxjColor.warning
        "paid" -> "✅ 已结清" to YxjColor.success
        else -> statement.status to YxjColor.textHint
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("${statement.periodStart} ~ ${statement.periodEnd}",
                color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text("${statement.orderCount} 单 · 应付 ¥%.2f".format(statement.totalAmount.toDouble()),
                color = YxjColor.textSecondary, fontSize = 11.sp)
            // The unpaid line appears only when something is still owed.
            if (statement.unpaidAmount.toDouble() > 0) {
                Spacer(Modifier.height(2.dp))
                Text("未付 ¥%.2f".format(statement.unpaidAmount.toDouble()),
                    color = YxjColor.hot, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(statusColor.copy(alpha = 0.14f))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(statusLabel, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The fixed 70dp label column keeps the values lined up across rows in the dialog.
 */
@Composable
private fun StatementRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = YxjColor.textSecondary, fontSize = 12.sp,
            modifier = Modifier.width(70.dp))
        Text(value, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Placeholder with a spinner, shown while only the current bill is still loading.
 */
@Composable
private fun CurrentBillingLoadingCard() {
    Box(
        Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(16.dp)).background(Color.White),
        Alignment.Center
    ) { CircularProgressIndicator(color = YxjColor.primary) }
}

/**
 * Placeholder with a spinner, shown while only the statement list is still loading.
 */
@Composable
private fun StatementLoadingCard() {
    Box(
        Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
        Alignment.Center
    ) { CircularProgressIndicator(color = YxjColor.primary) }
}

/**
 * Prefixes the message with load-failure text and passes the retry callback on unchanged.
 */
@Composable
private fun ErrorCard(message: String, onRetry: () -> Unit) {
    BillingStaleDataBanner("加载失败：$message", onRetry)
}

/**
 * Centered hint text on a white card, used when the statement list comes back empty.
 */
@Composable
private fun EmptyCard(text: String) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(20.dp),
        Alignment.Center
    ) { Text(text, color = YxjColor.textHint, fontSize = 12.sp) }
}

// Opens only a public https link; anything else, or no app to open it, ends in a toast.
private fun openPdfInBrowser(context: Context, url: () -> String?) {
    // The value returned by the check is what gets parsed and opened, not the raw input.
    val safe = validatedPublicHttpsUrl(url())
    if (safe == null) {
        Toast.makeText(context, "PDF 链接无效", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        // ACTION_VIEW lets the system choose which installed app opens the link.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safe)))
    } catch (e: Exception) {
        Toast.makeText(context, "无法打开浏览器", Toast.LENGTH_SHORT).show()
    }
}
