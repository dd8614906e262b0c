/*
 * Shows the user's recurring purchase plans from the network, lets them pause, resume or cancel
 * each one, and opens a form dialog to create a new plan. SubscriptionScreen keeps the list,
 * loading flag and error message in remembered Compose state. Its local reload() fetches through
 * NetworkModule.yxjP2Api.subscriptions(), and a generation counter lets only the newest reload
 * write its result. Every pause, resume, cancel or create action calls the API first and then
 * reload(), so the screen always re-reads the server list rather than patching it locally.
 * SubscriptionCard picks its label, colour and buttons from the status string, and
 * CreateSubscriptionDialog keeps its form fields in its own state until confirm hands them to
 * CreateSubscriptionAction.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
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
import com.syrania.youxiaojiang.shop.data.model.Subscription
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

// ============== Subscription ==============

private val FREQ_OPTIONS = listOf(FreqOption(7, "每周"), FreqOption(14, "每 2 周"), FreqOption(30, "每月"))

/**
 * Screen entry point; the create dialog and the cancel-confirm dialog are composed after the
 * Scaffold, driven by showCreate and cancelFor, so they overlay whatever the list currently shows.
 */
@Composable
fun SubscriptionScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last successfully loaded list; a failed reload leaves it untouched, so earlier
    // items can still be shown next to an error.
    var subs by remember { mutableStateOf<List<Subscription>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Kept as a State object as well as a delegate so the same counter can be handed to
    // SubscriptionStaleBannerItem while retryKey reads and writes it here.
    val retryKeyState = remember { mutableStateOf(0) }
    var retryKey by retryKeyState
    // Bumped at the start of every reload; a reload may write results only while its token still
    // equals this value.
    var reloadGeneration by remember { mutableIntStateOf(0) }
    var showCreate by remember { mutableStateOf(false) }
    var cancelFor by remember { mutableStateOf<Subscription?>(null) }

    // Worked case: reload A starts with token 1, then a pause triggers reload B with token 2; if
    // A's response arrives after B started, 1 != 2 so A's list, error and loading=false are all
    // dropped, and only B ends the loading state.
    suspend fun reload() {
        reloadGeneration += 1
        // Results of a reload superseded by a newer one are dropped
        val token = reloadGeneration
        loading = true
        // Clears the previous failure before fetching so an old message is not shown alongside the
        // new attempt.
        loadError = null
        try {
            val result = NetworkModule.yxjP2Api.subscriptions()
            if (token == reloadGeneration) subs = result
        } catch (e: Exception) {
            // A null exception message falls back to a fixed text, so loadError is non-null
            // whenever the newest fetch failed.
            if (token == reloadGeneration) loadError = e.message ?: "网络连接异常"
        }
        if (token == reloadGeneration) loading = false
    }

    // Runs once on first composition and again each time retryKey changes; incrementing retryKey
    // is how retries restart loading. Leaving the screen cancels the running effect.
    LaunchedEffect(retryKey) { reload() }

    Scaffold(
        containerColor = YxjColor.bgPage,
        floatingActionButton = {
            FloatingActionButton(
                onClick = openCreateDialog@{
                // Only raises the flag; the dialog itself is composed below the Scaffold.
                showCreate = true
            }, containerColor = YxjColor.primary, contentColor = Color.White) {
                Icon(Icons.Default.Add, contentDescription = "新建周期计划")
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(YxjColor.primary)
                    .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null,
                    modifier = Modifier.clickable(onClick = NavigateBack(nav)).padding(8.dp),
                    tint = Color.White
                )
                Text(
                    "\uD83D\uDD04 周期采购计划",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(YxjColor.primaryLight.copy(alpha = 0.3f))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(
                    "设置常用商品与采购周期，记录采购节奏；每次下单与配送均需由你确认",
                    color = YxjColor.textPrimary,
                    fontSize = 11.sp
                )
            }
            // The branch is derived from three inputs only: whether loading is on, whether an
            // error message exists, and how many items are held.
            when (billingLoadPresentation(loading, loadError, subs.size)) {
                BillingLoadPresentation.Loading -> Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = YxjColor.primary) }

                BillingLoadPresentation.Error -> BillingLoadError(
                    title = "周期计划加载失败",
                    description = "未读取到云端周期计划，请检查网络后重试",
                    onRetry = { retryKey += 1 },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )

                BillingLoadPresentation.Empty -> Box(Modifier.weight(1f).fillMaxWidth()) {
                    YxjEmpty("暂无周期计划", "新建计划，记录常用商品与采购周期")
                }

                // Both list states share one LazyColumn; the stale banner is added only when an
                // error message is present.
                BillingLoadPresentation.Content, BillingLoadPresentation.StaleContent -> LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                ) {
                    // The banner is a separate first item so it scrolls with the cards; it
                    // receives retryKeyState, the same state that drives the effect key.
                    if (loadError != null) item { with(SubscriptionStaleBannerItem(retryKeyState)) { Content() } }
                    // Item keys come from the subscription id, which keeps card identity across
                    // reloads; LazyColumn requires these keys to be unique within the list.
                    items(subs, key = { it.id }) { s ->
                        SubscriptionCard(
                            s,
                            onPause = {
                                scope.launch {
                                    try {
                                        NetworkModule.yxjP2Api.pauseSubscription(s.id)
                                        reload()
                                    } catch (e: Exception) {
                                        Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            },
                            onResume = {
                                scope.launch {
                                    // Same pattern as pause: resume the plan on the server, then
                                    // re-read the whole list.
                                    try {
                                        NetworkModule.yxjP2Api.resumeSubscription(s.id)
                                        reload()
                                    } catch (e: Exception) {
                                        Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            },
                            onCancel = { cancelFor = s })
                    }
                }
            }
        }
    }
    if (showCreate) {
        // onCreated closes the dialog first, then launches a reload so the new plan appears in the
        // list.
        CreateSubscriptionDialog(
            onDismiss = { showCreate = false },
            onCreated = { showCreate = false; scope.launch { reload() } })
    }
    // The confirmation dialog exists only while cancelFor is non-null; both the dismiss request
    // and the back button clear it.
    cancelFor?.let { s ->
        AlertDialog(onDismissRequest = dismiss@{
            cancelFor = null
        }, confirmButton = {
            TextButton(onClick = {
                scope.launch {
                try {
                    NetworkModule.yxjP2Api.cancelSubscription(s.id)
                    // cancelFor is cleared only after the cancel call succeeds, so on failure the
                    // dialog stays open with a toast and the user can confirm again.
                    cancelFor = null; reload()
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                }
            }
            }) { Text("\u53D6\u6D88\u8BA1\u5212", color = YxjColor.hot) }
        }, dismissButton = {
            TextButton(onClick = {
                cancelFor = null
            }) { Text("\u8FD4\u56DE") }
        }, title = { Text("取消周期计划") },
            text = { Text("确定取消周期计划「${s.productName ?: "商品 #${s.productId}"}」？取消后不再保留该采购周期") })
    }
}

/**
 * Renders one plan. Status strings outside the four known values show as raw text in the hint
 * colour and fall through to the no-buttons branch below.
 */
@Composable
internal fun SubscriptionCard(
    s: Subscription,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit
) {
    val (statusLabel, statusColor) = when (s.status) {
        "active" -> "🟢 进行中" to YxjColor.success
        "paused" -> "⏸ 已暂停" to YxjColor.warning
        "done" -> "✅ 已结束" to YxjColor.info
        "cancelled" -> "❌ 已取消" to YxjColor.textHint
        else -> s.status to YxjColor.textHint
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank product name falls back to the product id, e.g. productId 42 shows
            // as "商品 #42".
            Text(
                s.productName?.takeIf { it.isNotBlank() } ?: "商品 #${s.productId}",
                color = YxjColor.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                Text(
                    statusLabel,
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        InfoLine("\uD83D\uDCE6 每次", "${s.qty} 件")
        InfoLine("⏰ 周期", frequencyDesc(s.frequencyDays, s.weekday))
        // The next delivery date appears only for active plans with a non-blank date; paused or
        // finished plans hide it even if the server still sends one.
        if (!s.nextDate.isNullOrBlank() && s.status == "active") InfoLine(
            "\uD83D\uDD1C 下次配送",
            s.nextDate
        )
        if (!s.lastDate.isNullOrBlank()) InfoLine("⏪ 上次配送", s.lastDate)
        InfoLine("\uD83D\uDCC8 累计配送", "${s.totalDelivered} 次")
        // The note is limited to two lines so a long note cannot stretch the card indefinitely.
        if (!s.note.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp)); Text(
                "备注: ${s.note}",
                color = YxjColor.textSecondary,
                fontSize = 11.sp,
                maxLines = 2
            )
        }
        Spacer(Modifier.height(10.dp))
        Row {
            // Only active plans can be paused and only paused plans resumed; both can be
            // cancelled. Any other status, including unknown ones, gets the ended text and no
            // actions.
            when (s.status) {
                "active" -> {
                    PillBtn("\u23F8 \u6682\u505C", YxjColor.warning, onPause); Spacer(Modifier.width(8.dp))
                    PillBtn("\uD83D\uDDD1 \u53D6\u6D88", YxjColor.hot, onCancel)
                }

                "paused" -> {
                    PillBtn("▶️ 恢复", YxjColor.success, onResume); Spacer(Modifier.width(8.dp))
                    PillBtn("\uD83D\uDDD1 \u53D6\u6D88", YxjColor.hot, onCancel)
                }

                else -> Text("此周期计划已结束", color = YxjColor.textHint, fontSize = 11.sp)
            }
        }
    }
}

/**
 * clickable sits before padding in the modifier chain, so the padded area inside the rounded
 * background also responds to taps.
 */
@Composable
private fun PillBtn(text: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.14f))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The label column has a fixed 96dp width so values on consecutive lines start at the same x
 * position.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp)) {
        Text(label, color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.width(96.dp))
        Text(
            value,
            color = YxjColor.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The weekday is used only when days is 7. Examples: (7, 3) gives "每周三"; (7, null) or (7, 9) gives
 * "每周"; (14, 5) gives "每 2 周"; (30, null) gives "每月"; (10, 2) gives "每 10 天".
 */
private fun frequencyDesc(days: Int, weekday: Int?): String {
    if (days == 7) {
        val wd = when (weekday) {
            1 -> "一"; 2 -> "二"; 3 -> "三"; 4 -> "四"; 5 -> "五"; 6 -> "六"; 7 -> "日"; else -> null
        }
        return if (wd != null) "每周$wd" else "每周"
    }
    return when (days) {
        14 -> "每 2 周";
        30 -> "每月"; else -> "每 $days 天"
    }
}

/**
 * Form state lives in MutableState holders passed whole to the handler classes so they can read
 * and write them. Because the dialog leaves composition when showCreate is false, every field
 * returns to its default the next time it opens.
 */
@Composable
private fun CreateSubscriptionDialog(onDismiss: () -> Unit, onCreated: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val productIdText = remember { mutableStateOf("") }
    val productName = remember { mutableStateOf("") }
    val qtyText = remember { mutableStateOf("1") }
    // The default of 7 matches the first FREQ_OPTIONS entry, so the weekly chip starts selected
    // and the weekday field is visible.
    val freqDays = remember { mutableStateOf(7) }
    val weekdayText = remember { mutableStateOf("1") }
    val addressIdText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // While true, the confirm button is disabled, and SubmitButtonLabel receives the same state to
    // render its label.
    val submitting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = CreateSubscriptionAction(ctx, scope, productIdText, qtyText, onCreated, submitting,
                    freqDays, productName, weekdayText, addressIdText, note),
                enabled = !submitting.value
            ) { SubmitButtonLabel(submitting) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("\u53D6\u6D88") }
        },
        title = { Text("新建周期计划") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = productIdText.value,
                    onValueChange = ProductIdDigitsFilter(productIdText),
                    label = { Text("商品 ID *") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = productName.value,
                    onValueChange = ProductNameSetter(productName),
                    label = { Text("商品名（选填）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = qtyText.value,
                    onValueChange = QtyDigitsFilter(qtyText),
                    label = { Text("数量 *") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Text("配送周期", color = YxjColor.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row {
                    // Each chip compares its days against freqDays to style itself; the chips
                    // share the row width equally through weight(1f).
                    FREQ_OPTIONS.forEach { option ->
                        val sel = option.days == freqDays.value
                        Box(
                            Modifier
                                .weight(1f)
                                .padding(end = 6.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (sel) YxjColor.primary.copy(alpha = 0.14f) else YxjColor.bgPaperWarm
                                )
                                .clickable(onClick = FrequencySelectAction(option, freqDays))
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                option.label,
                                color = if (sel) YxjColor.primary else YxjColor.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
                // The weekday field is composed only for the weekly option, but weekdayText is
                // remembered above this branch, so its value survives switching away from weekly
                // and back.
                if (freqDays.value == 7) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = weekdayText.value,
                        onValueChange = WeekdayDigitsFilter(weekdayText),
                        label = { Text("周几（1=周一…7=周日）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = addressIdText.value,
                    onValueChange = AddressIdDigitsFilter(addressIdText),
                    label = { Text("配送地址 ID *") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = note.value,
                    onValueChange = NoteSetter(note),
                    label = { Text("备注（选填）") },
                    minLines = 2,
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
    )
}
