/*
 * Shows the customer's orders as a tabbed screen. All orders are fetched once, then filtered on
 * the client by the selected tab's key. Each order is drawn as a card whose buttons depend on its
 * status, and a tapped button sends an action string back to the screen. The screen then
 * navigates, opens the after-sale picker, or launches a cancel or confirm-receipt request. Its
 * state lives in remembered Compose state: the loaded list, loading and failure flags, the ids
 * with an action in flight, and a request version that lets only the newest reload write results.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private typealias TabKey = StatusTab

/**
 * Tab order defines what tabIdx means: each index maps to the key passed to matchesTab, and index
 * 0, the default, carries the empty key. The labels are only displayed. Reordering or resizing
 * this list changes which tab a stored index selects.
 */
private val ORDER_TABS = listOf(
    TabKey("", "全部"),
    TabKey("unpaid", "待处理"),
    TabKey("paid", "待发货"),
    TabKey("shipped", "待收货"),
    TabKey("done", "已完成"),
)

@Composable
fun OrderTabScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into ORDER_TABS, starting at 0. It is held with remember, so it is kept across
    // recompositions but not across configuration changes.
    var tabIdx by remember { mutableStateOf(0) }
    var orders by remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty state before the
    // first reload finishes.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Non-null only while the multi-item after-sale picker is shown; cleared on dismiss and on
    // pick.
    var afterSaleOrderDto by remember { mutableStateOf<OrderDto?>(null) }
    // Order ids with a cancel or confirm request running. A snapshot state list makes cards
    // recompose with the busy label and disabled buttons, and it blocks a double tap from
    // launching a second request for the same order.
    val actionOrderIds = remember { mutableStateListOf<Long>() }
    // Numbers each reload so that when two overlap, for example a retry while an earlier load is
    // still pending, the older request's results are dropped.
    val loadVersion = remember { OrderListRequestVersion() }

    // Shared by the first load, the retry button and the refreshes after actions. Each call takes
    // a new request id, and every later state write is guarded by isCurrent. If call 1 gets id 1,
    // call 2 gets id 2, and call 1 returns last, then its list, failure flag and loading flag are
    // all ignored.
    suspend fun reload() {
        val requestId = loadVersion.next()
        loading = true
        loadFailed = false
        try {
            // Fetches the whole list with a null argument. Tab filtering is local, so switching
            // tabs never makes a network call.
            val currentOrders = ApiMappers.orderList(NetworkModule.orderApi.orderList(null))
            if (loadVersion.isCurrent(requestId)) orders = currentOrders
        } catch (exception: CancellationException) {
            // Cancellation must propagate, or leaving the screen would be reported as a load
            // failure; the next catch takes every other Throwable.
            throw exception
        } catch (_: Throwable) {
            // The previous orders stay in memory, but the loadFailed branch hides them behind the
            // retry view.
            if (loadVersion.isCurrent(requestId)) loadFailed = true
        } finally {
            // Placed in finally so the spinner clears on success, failure and cancellation of the
            // current request alike.
            if (loadVersion.isCurrent(requestId)) loading = false
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition, not on every tab change.
    LaunchedEffect(Unit) {
        reload()
    }

    // Recomputed on each recomposition. For example, with tabIdx 2 only orders for which
    // matchesTab accepts the key paid remain.
    val filtered = orders.filter { o -> matchesTab(o.status, ORDER_TABS[tabIdx].key) }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 渐变标题
        Box(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📋 我的订单", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }

        // Tab 栏
        Row(
            Modifier.fillMaxWidth().background(Color.White),
            verticalAlignment = Alignment.Top,
        ) {
            ORDER_TABS.forEachIndexed { i, t ->
                val selected = i == tabIdx
                Column(
                    Modifier.weight(1f).clickable { tabIdx = i }.padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t.label, fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) YxjColor.primary else YxjColor.textSecondary,
                    )
                    Spacer(Modifier.height(4.dp))
                    Box(
                        Modifier.width(20.dp).height(2.dp)
                            .background(if (selected) YxjColor.primary else Color.Transparent),
                    )
                }
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

        // The order of checks matters. Loading wins over a stale failure flag, and failure is
        // checked before emptiness so a network error is never shown as having no orders.
        when {
            loading -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
            }
            loadFailed -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    YxjEmpty("订单读取失败", "未把网络故障当成暂无订单", "重新读取") {
                        // Retry runs in the remembered scope, so it is cancelled if the screen
                        // leaves composition.
                        scope.launch { reload() }
                    }
                }
            }
            filtered.isEmpty() -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    YxjEmpty("暂无订单", "去首页挑点厨房好油吧")
                }
            }
            else -> {
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                ) {
                    items(filtered) { dto ->
                        OrderTabCard(
                            dto = dto,
                            actionInProgress = dto.id in actionOrderIds,
                            onClick = { nav.navigate(Routes.orderDetail(dto.id ?: 0)) },
                            onAction = { action ->
                                val oid = dto.id ?: 0
                                when (action) {
                                    // The logistics trace is shown on the order detail.
                                    "detail", "track" -> nav.navigate(Routes.orderDetail(oid))
                                    "cancel" -> {
                                        // Orders without an id fall back to 0 and are ignored
                                        // here. The membership test stops a second cancel for the
                                        // same order while one is running.
                                        if (oid != 0L && oid !in actionOrderIds) {
                                            actionOrderIds += oid
                                            scope.launch {
                                                try {
                                                    // A null result is treated as success; any non-null
                                                    // value is shown as the toast text. The same order
                                                    // api is passed for both the preflight and the
                                                    // submit.
                                                    val cancelError = submitCustomerCancelAction(
                                                        orderApi = NetworkModule.orderApi,
                                                        preflightOrderApi = NetworkModule.orderApi,
                                                        orderId = oid,
                                                        order = dto,
                                                    )
                                                    if (cancelError != null) {
                                                        Toast.makeText(context, cancelError, Toast.LENGTH_SHORT).show()
                                                        // Whether an error forces a refresh is decided by
                                                        // requiresFreshCancelReload from the returned
                                                        // message.
                                                        if (requiresFreshCancelReload(cancelError)) reload()
                                                    } else {
                                                        Toast.makeText(context, "已取消订单", Toast.LENGTH_SHORT).show()
                                                        reload()
                                                    }
                                                } finally {
                                                    // Placed in finally so the id is released even if
                                                    // the request throws or the scope is cancelled.
                                                    // Because reload runs inside the try, the busy label
                                                    // stays until the refreshed list arrives.
                                                    actionOrderIds -= oid
                                                }
                                            }
                                        }
                                    }
                                    "confirm" -> {
                                        if (oid != 0L && oid !in actionOrderIds) {
                                            actionOrderIds += oid
                                            scope.launch {
                                                try {
                                                    // Read from the card's copy of the order before the
                                                    // request, only to choose the toast wording.
                                                    val sendsToDormitory = isDormitoryDeliveryMode(dto.deliveryMode)
                                                    val submitted = performCustomerConfirmReceiptAction(
                                                        orderApi = NetworkModule.orderApi,
                                                        preflightOrderApi = NetworkModule.orderApi,
                                                        orderId = oid,
                                                        order = dto,
                                                    )
                                                    // When the result is false, this screen shows no
                                                    // toast and does not reload.
                                                    if (submitted) {
                                                        Toast.makeText(
                                                            context,
                                                            if (sendsToDormitory) "已送达，商家将尽快送达您的房间" else "已确认收货",
                                                            Toast.LENGTH_SHORT,
                                                        ).show()
                                                        reload()
                                                    }
                                                } finally {
                                                    actionOrderIds -= oid
                                                }
                                            }
                                        }
                                    }
                                    "aftersale" -> {
                                        val items = dto.items ?: emptyList()
                                        // The apply route takes an order-item id. A single line
                                        // item with an id navigates straight to it; otherwise the
                                        // user picks an item first.
                                        val singleItemId = items.singleOrNull()?.id
                                        if (singleItemId == null) {
                                            afterSaleOrderDto = dto
                                        } else {
                                            nav.navigate(Routes.aftersaleApply(singleItemId))
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // 售后多 item 选择对话框
    afterSaleOrderDto?.let { dto ->
        AfterSaleItemPickerDialog(
            order = dto,
            onDismiss = { afterSaleOrderDto = null },
            onSelect = { orderItemId ->
                afterSaleOrderDto = null
                nav.navigate(Routes.aftersaleApply(orderItemId))
            },
        )
    }
}

/**
 * Draws one order: a header with number and status, up to three item rows, a piece count and
 * amount, status-dependent buttons, and an optional notice. Buttons never act directly; they pass
 * an action string to onAction, and actionInProgress swaps the cancel and confirm labels to a busy
 * text and disables them.
 */
@Composable
internal fun OrderTabCard(
    dto: OrderDto,
    actionInProgress: Boolean,
    onClick: () -> Unit,
    onAction: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { onClick() }.padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the id when there is no order number, for example #42.
            Text(dto.orderNo ?: "#${dto.id}", fontSize = 11.sp, color = YxjColor.textHint)
            Spacer(Modifier.weight(1f))
            Text(dto.statusText ?: statusTextTab(dto.status), fontSize = 12.sp,
                color = statusColorTab(dto.status), fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(8.dp))
        // Only the first three items are drawn, but the count below sums every item's qty.
        dto.items?.take(3)?.forEach { item ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(50.dp).clip(RoundedCornerShape(6.dp)).background(YxjColor.bgPaperWarm),
                    contentAlignment = Alignment.Center,
                ) { Text("🛢️", fontSize = 20.sp) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.productTitle ?: "", fontSize = 12.sp, color = YxjColor.textPrimary, maxLines = 1)
                    Spacer(Modifier.height(2.dp))
                    Text(item.specName ?: "", fontSize = 10.sp, color = YxjColor.textHint)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("¥${"%.2f".format(item.price ?: 0.0)}", fontSize = 12.sp,
                        color = YxjColor.textPrimary, fontWeight = FontWeight.Medium)
                    Text("× ${item.qty ?: 0}", fontSize = 10.sp, color = YxjColor.textHint)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts pieces, not lines: items with qty 2 and 3 give 共 5 件, and a missing qty
            // counts as 0.
            val itemCount = dto.items?.sumOf { it.qty ?: 0 } ?: 0
            Text("共 $itemCount 件", fontSize = 11.sp, color = YxjColor.textHint)
            Spacer(Modifier.weight(1f))
            Text("合计 ", fontSize = 11.sp, color = YxjColor.textSecondary)
            // Prefers payAmount, then totalAmount, then 0.0, formatted with the default locale;
            // for example 12.5 shows as ¥12.50.
            Text("¥${"%.2f".format(dto.payAmount ?: dto.totalAmount ?: 0.0)}",
                fontSize = 14.sp, color = YxjColor.primary, fontWeight = FontWeight.Bold)
        }

        // 按状态查表出按钮
        Spacer(Modifier.height(10.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cancel is decided by canCancelOrder, apart from the status bucket, so it can appear
            // alongside any bucket's buttons.
            if (canCancelOrder(dto)) {
                val cancelLabel = if (actionInProgress) "处理中…" else "取消"
                OutlinedActionTab(cancelLabel, enabled = !actionInProgress) { onAction("cancel") }
            }
            // statusBucket returns keys matching the tab keys. Any other value gets a single
            // detail button.
            when (statusBucket(dto.status)) {
                "unpaid" -> {
                    OutlinedActionTab("查看详情") { onAction("detail") }
                }
                "shipped" -> {
                    OutlinedActionTab("查看物流") { onAction("track") }
                    if (canApplyAfterSale(dto)) {
                        OutlinedActionTab("申请售后") { onAction("aftersale") }
                    }
                    // A null action shows no receipt button. When canSubmit is false the label is
                    // still shown, but the button is disabled and has an empty handler.
                    customerReceiptAction(dto)?.let { action ->
                        if (action.canSubmit) {
                            val confirmLabel = if (actionInProgress) "处理中…" else action.label
                            SolidActionTab(confirmLabel, enabled = !actionInProgress) { onAction("confirm") }
                        } else {
                            OutlinedActionTab(action.label, enabled = false) {}
                        }
                    }
                }
                "paid" -> {
                    if (canApplyAfterSale(dto)) {
                        OutlinedActionTab("申请售后") { onAction("aftersale") }
                    }
                    OutlinedActionTab("查看详情") { onAction("detail") }
                }
                "done" -> {
                    if (canApplyAfterSale(dto)) {
                        OutlinedActionTab("申请售后") { onAction("aftersale") }
                    }
                }
                else -> {
                    OutlinedActionTab("详情") { onAction("detail") }
                }
            }
        }
        // Nothing is drawn, not even the spacer, when this returns null.
        customerOrderActionBlockText(dto)?.let { blockText ->
            Spacer(Modifier.height(6.dp))
            Text(
                blockText,
                fontSize = 10.sp,
                color = YxjColor.textHint,
            )
        }
    }
}

/**
 * Secondary pill button. The enabled flag only switches click handling off and leaves the look
 * unchanged, so callers change the text to signal a busy state.
 */
@Composable
private fun OutlinedActionTab(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(text, fontSize = 12.sp, color = YxjColor.textSecondary)
    }
}

/**
 * Filled button for the main action. As with the outlined one, disabling it changes no colour.
 */
@Composable
private fun SolidActionTab(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(YxjColor.primary)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(text, fontSize = 12.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Fallback label used when the order has no statusText. The input is trimmed and both spellings of
 * completed and cancelled are accepted. An unknown status is shown raw, so on_hold stays on_hold,
 * while null becomes 处理中.
 */
private fun statusTextTab(status: String?): String = when (status?.trim()) {
    "pending" -> "待处理"; "paid" -> "待发货"; "shipping" -> "发货处理中"
    "shipped" -> "已发货"; "delivered" -> "已送达"; "picked_up" -> "配送员已取货"; "delivering" -> "配送中"
    "done", "completed" -> "已完成"
    "cancelled", "canceled" -> "已取消"; "refunding" -> "退款中"; "refunded" -> "已退款"
    "pending_audit" -> "待审核"; "confirmed" -> "已确认，待发货"
    else -> status ?: "处理中"
}

/**
 * Colours by bucket rather than raw status, so every status that statusBucket maps to one bucket
 * shares that bucket's colour.
 */
private fun statusColorTab(status: String?): Color = when (statusBucket(status)) {
    "done" -> YxjColor.success
    "shipped" -> YxjColor.info
    "unpaid" -> YxjColor.hot
    "paid" -> YxjColor.warning
    else -> YxjColor.textSecondary
}
