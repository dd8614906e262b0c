/*
 * Shows the user's order list with status tabs and per-order actions. loadOrderList fills the list
 * and reports loading and failure through three setter lambdas, sharing one remembered
 * request-version object; bumping reloadVersion restarts the effect and fetches again. Tabs do not
 * refetch: each recomposition filters the loaded orders through matchesTab. Order buttons share
 * actionOrderIds as a busy set, so each action must win tryStartOrderAction and later call
 * finishOrderAction. A successful refundable lookup stores the order in afterSaleOrder, which
 * opens the item picker dialog drawn after the main column; choosing a claim clears it and
 * navigates to the apply screen.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.data.model.OrderItemDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 按 Tab 键判定订单状态（状态去首尾空白后比较）；空 Tab 键匹配全部。 */
fun matchesTab(status: String?, tabKey: String): Boolean {
    // A blank key, which is what the first tab uses, matches every order, including those with a
    // null or unknown status. Whitespace-only keys count as blank too.
    if (tabKey.isBlank()) return true
    // Trimming makes " paid " count as paid. A null status stays null, so it fails every named tab
    // below.
    val s = status?.trim()
    // The four status groups do not overlap, so each status belongs to at most one named tab. For
    // example, "delivered" matches "shipped" but not "done". Statuses in no group, and any unknown
    // tab key, return false.
    return when (tabKey) {
        "unpaid" -> s == "pending" || s == "pending_audit"
        "paid" -> s == "paid" || s == "confirmed"
        "shipped" -> s in setOf("shipping", "shipped", "picked_up", "delivering", "delivered")
        "done" -> s == "done" || s == "completed"
        else -> false
    }
}

/**
 * The list order fixes the tab positions, and selectedTab indexes into it. Entry 0, with its blank
 * key, is the show-all tab and also the fallback selection.
 */
private val TABS = listOf(
    StatusTab("", "全部"), StatusTab("unpaid", "待处理"), StatusTab("paid", "待发货"),
    StatusTab("shipped", "待收货"), StatusTab("done", "已完成"),
)

/**
 * Holds all screen state locally in remember, so the state lives only while this composable stays
 * in composition.
 */
@Composable
fun OrderListScreen(initialStatus: String, nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var selectedTab by remember {
        // indexOfFirst gives -1 when initialStatus matches no key, and coercing turns that into 0,
        // the all tab. For example, "shipped" gives 3 and "foo" gives 0. This runs only on first
        // composition, so a later initialStatus is ignored.
        mutableStateOf(TABS.indexOfFirst { it.key == initialStatus }.coerceAtLeast(0))
    }
    var orders by remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    // Starts as true so the spinner shows before the first fetch reports back.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // A non-null value shows the after-sale item picker for that order.
    var afterSaleOrder by remember { mutableStateOf<OrderDto?>(null) }
    // Ids of orders with an action in flight. A snapshot list lets the guard's changes be observed
    // by Compose.
    val actionOrderIds = remember { mutableStateListOf<Long>() }
    // Only used as the effect key. Incrementing it triggers a fresh load.
    var reloadVersion by remember { mutableIntStateOf(0) }
    // Remembered, so one instance is passed to every load across recompositions.
    val requestVersion = remember { OrderListRequestVersion() }
    // Order re-reads for "再来一单" and the after-sale entry, and the reorder's pending items.
    val repo = remember { OrderReorderRepository(NetworkModule.orderApi) }
    val aftersaleController = remember { OrderAfterSaleController(NetworkModule.orderApi) }
    val edgeCasesController = remember { ReorderEdgeCasesController() }

    // 按请求版本加载订单，写回 loading / loadFailed / orders
    suspend fun reloadOrders() {
        // Passes state setters as lambdas so the loader can write loading, loadFailed and orders
        // without knowing about Compose.
        loadOrderList(requestVersion, { loading = it }, { loadFailed = it }) { orders = it }
    }

    // Runs on first composition and again each time reloadVersion changes. A key change cancels
    // the effect's previous coroutine before starting the new one.
    LaunchedEffect(reloadVersion) {
        reloadOrders()
    }

    // Recomputed on every recomposition from the full list. Switching tabs only re-filters and
    // makes no network call.
    val visible = orders.filter { matchesTab(it.status, TABS[selectedTab].key) }

    // 粉色标题栏 + 文字 Tab 下划线 + 细分隔线 + 订单列表。
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 标题栏：粉底白字，返回 + 标题「我的订单」。
        Row(
            Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back icon has no content description and pops the navigation back stack.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
            )
            Text(
                "我的订单", color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // 状态栏：白底，选中项粉字 + 20×2 下划线。
        Row(
            Modifier.fillMaxWidth().background(Color.White),
        ) {
            // Each tab takes weight 1f, so all five share the width equally. A tap only changes
            // selectedTab, which re-filters visible.
            TABS.forEachIndexed { i, t ->
                val selected = i == selectedTab
                Column(
                    modifier = Modifier.weight(1f).clickable { selectedTab = i }.padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t.label, color = if (selected) YxjColor.primary else YxjColor.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The underline box is always laid out and is only made transparent when
                    // unselected, so the tab height stays the same whichever tab is chosen.
                    Box(
                        Modifier.width(20.dp).height(2.dp)
                            .background(if (selected) YxjColor.primary else Color.Transparent),
                    )
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

        // Checks run in a fixed order: loading, then failure, then empty. The empty message
        // depends on the filtered list, so a tab with no matches shows it even when other tabs
        // have orders.
        if (loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(color = YxjColor.primary) }
        } else if (loadFailed) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                // Tapping increments reloadVersion, which restarts the effect for another load.
                Text(
                    "加载失败，点击重试",
                    color = YxjColor.textHint,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { reloadVersion++ }.padding(16.dp),
                )
            }
        } else if (visible.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty("暂无订单", "去首页挑点厨房好油吧")
            }
        } else {
            // weight(1f) gives the list all the height left below the header and tabs.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
                // A 10dp spacer goes above every card, including the first, on top of the 12dp
                // content padding.
                items(visible) { o ->
                    Spacer(Modifier.height(10.dp))
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = YxjColor.bgCard),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                                // Shows the numeric id when orderNo is null.
                                Text("订单号 ${o.orderNo ?: o.id}", style = AppTextStyles.medium(13f, YxjColor.textSecondary),
                                    modifier = Modifier.weight(1f))
                                // A status with no entry in ORDER_STATUS_LABELS shows the generic
                                // "处理中" label.
                                Text(ORDER_STATUS_LABELS[o.status] ?: "处理中", style = AppTextStyles.medium(12f, YxjColor.primary))
                            }
                            Spacer(Modifier.height(8.dp))
                            // Lists one row per item, with the title taking the spare width and
                            // the quantity right-aligned.
                            o.items.orEmpty().forEach { item ->
                                Row(Modifier.fillMaxWidth()) {
                                    Text(item.productTitle ?: "", style = AppTextStyles.regular(13f, YxjColor.textPrimary),
                                        modifier = Modifier.weight(1f))
                                    Text("x${item.qty}", style = AppTextStyles.regular(13f, YxjColor.textHint))
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                            Spacer(Modifier.height(8.dp))
                            // 底栏：金额 + 按状态的操作按钮 + 查看详情
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                                // payAmount is shown in its default string form after the yuan
                                // sign, with no extra formatting.
                                Text(
                                    "¥${o.payAmount}",
                                    style = AppTextStyles.semiBold(16f, YxjColor.primary),
                                    modifier = Modifier.weight(1f),
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // 已完成：「完成退货」进入售后商品选择，另给「再来一单」。
                                val isDone = matchesTab(o.status, "done")
                                if (isDone) {
                                    // Runs in the screen's remembered scope. A second tap on the
                                    // same order is turned away while this one is in flight.
                                    YxjButton("完成退货", onClick = { scope.launch {
                                        // A rejected start returns without calling
                                        // finishOrderAction, because this tap reserved nothing.
                                        if (!OrderListSideEffectGuard.tryStartOrderAction(actionOrderIds, o.id)) return@launch
                                        try {
                                            // The guard gets a supplier for the order and a loader
                                            // for its refundable items. A Sheet result opens the
                                            // picker, and a Failure shows a friendly toast for the
                                            // exception.
                                            when (val entry = OrderListSideEffectGuard.loadAfterSaleTarget(
                                                { o },
                                                { id -> aftersaleController.loadRefundable(ctx, id) },
                                            )) {
                                            is OrderListAfterSaleEntry.Sheet -> afterSaleOrder = o
                                            is OrderListAfterSaleEntry.Failure ->
                                                AppToast.toast(ctx, AppErrorMessages.context.friendly(ctx, entry.exception))
                                            }
                                        } finally {
                                            // Releasing in finally frees the order even when the
                                            // lookup throws or the coroutine is cancelled, so its
                                            // buttons do not stay locked.
                                            OrderListSideEffectGuard.finishOrderAction(actionOrderIds, o.id)
                                        }
                                    } }, variant = YxjButton.Variant.Outline)
                                    YxjButton("再来一单", onClick = { scope.launch {
                                        if (!OrderListSideEffectGuard.tryStartOrderAction(actionOrderIds, o.id)) return@launch
                                        // Delegates the reorder to the guard, which gets the
                                        // reorder parts from the repository and reports the result
                                        // through the ui adapter below.
                                        OrderListSideEffectGuard.reorder(
                                            loadParts = { repo.orderReorder(o.id) },
                                            edgeCases = edgeCasesController,
                                            ui = object : ReorderOutcomeUi {
                                                // Shows the guard's result messages as toasts.
                                                override fun toast(message: String) {
                                                    AppToast.toast(ctx, message)
                                                }
                                                // Opens the cart when the guard asks for it.
                                                override fun navigateCart() {
                                                    nav.navigate(Routes.CART)
                                                }
                                                // Forwards the pending reorder state to the
                                                // edge-case controller that was also passed in as
                                                // edgeCases.
                                                override fun setPending(pending: ReorderPendingState) {
                                                    edgeCasesController.setPending(pending)
                                                }
                                            },
                                            order = o,
                                            context = ctx,
                                        )
                                        OrderListSideEffectGuard.finishOrderAction(actionOrderIds, o.id)
                                    } }, variant = YxjButton.Variant.Outline)
                                } else if (canApplyAfterSaleForStatus(o.status)) {
                                    // Covers orders that are not done but whose status
                                    // canApplyAfterSaleForStatus accepts. It uses the same guarded
                                    // lookup as the return button, with the same release in
                                    // finally.
                                    YxjButton("申请售后", onClick = { scope.launch {
                                        if (!OrderListSideEffectGuard.tryStartOrderAction(actionOrderIds, o.id)) return@launch
                                        try {
                                            when (val entry = OrderListSideEffectGuard.loadAfterSaleTarget(
                                                { o },
                                                { id -> aftersaleController.loadRefundable(ctx, id) },
                                            )) {
                                            is OrderListAfterSaleEntry.Sheet -> afterSaleOrder = o
                                            is OrderListAfterSaleEntry.Failure ->
                                                AppToast.toast(ctx, AppErrorMessages.context.friendly(ctx, entry.exception))
                                            }
                                        } finally {
                                            OrderListSideEffectGuard.finishOrderAction(actionOrderIds, o.id)
                                        }
                                    } }, variant = YxjButton.Variant.Outline)
                                }
                                Spacer(Modifier.width(8.dp))
                                // Always shown and not guarded. It navigates to the detail route
                                // built from the order id.
                                YxjButton("查看详情", onClick = { nav.navigate(Routes.orderDetail(o.id ?: 0L)) },
                                    variant = YxjButton.Variant.Outline)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // 售后申请商品勾选弹层
    afterSaleOrder?.let { o ->
        AfterSaleItemPickerDialog(
            order = o,
            onDismiss = { afterSaleOrder = null },
            onSelect = { claimId -> afterSaleOrder = null; nav.navigate(Routes.aftersaleApply(claimId)) },
        )
    }
}

/*
 * Renders one order as a tappable card: a header with the order number and status, the first three
 * item rows, the totals, a status-dependent row of action buttons and an optional hint line. Taps
 * on the card go to onClick, and every button reports a string key through onAction ("cancel",
 * "detail", "aftersale", "track" or "confirm"). While actionInProgress is true, the cancel and
 * confirm-receipt buttons are disabled and show 处理中…, so the caller must reset the flag once the
 * action finishes.
 */

// A single order card: its header, up to three item rows, its totals and the row of action buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OrderCard(
    order: OrderDto,
    actionInProgress: Boolean,
    onClick: () -> Unit,
    onAction: (String) -> Unit,
) {
    // The card is clipped before the background so the white fill gets rounded corners. Because
    // clickable comes before padding, the whole card, including its padded edge, responds to taps.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When orderNo is null, the order id is shown with a leading "#", so id 42 appears as
            // "#42".
            Text(
                order.orderNo ?: "#${order.id}",
                color = YxjColor.textHint, fontSize = 11.sp,
            )
            Spacer(Modifier.weight(1f))
            // A statusText sent with the order takes priority over the local statusText(status)
            // mapping. The colour always comes from statusColor.
            Text(
                order.statusText ?: statusText(order.status),
                color = statusColor(order.status),
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(8.dp))
        // At most three items are drawn, and a null item list draws no rows. The item count
        // further down still covers every item.
        order.items?.take(3)?.forEach { item: OrderItemDto ->
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(50.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(YxjColor.bgPaperWarm),
                    contentAlignment = Alignment.Center,
                ) { Text("🛢️", fontSize = 20.sp) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        item.productTitle ?: "",
                        color = YxjColor.textPrimary, fontSize = 12.sp,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        item.specName ?: "",
                        color = YxjColor.textHint, fontSize = 10.sp,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "¥%.2f".format(item.price ?: 0.0),
                        color = YxjColor.textPrimary, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        "× ${item.qty?.toInt() ?: 0}",
                        color = YxjColor.textHint, fontSize = 10.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This sums the quantities of all items, not just the three shown, and a null qty
            // counts as 0. For example, quantities 2, 1, 1 and 3 give 共 7 件, and a null list gives
            // 共 0 件.
            Text(
                "共 ${order.items?.sumOf { it.qty?.toInt() ?: 0 } ?: 0} 件",
                color = YxjColor.textHint, fontSize = 11.sp,
            )
            Spacer(Modifier.weight(1f))
            Text("合计 ", color = YxjColor.textSecondary, fontSize = 11.sp)
            // payAmount is preferred over totalAmount, and ¥0.00 is shown when both are null.
            Text(
                "¥%.2f".format(order.payAmount ?: order.totalAmount ?: 0.0),
                color = YxjColor.primary, fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(10.dp))
        // The buttons wrap onto extra lines when they don't fit, and spacedBy with Alignment.End
        // packs each line to the right edge.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The cancel button depends only on canCancelOrder and not on the status bucket, so it
            // can appear alongside any bucket's buttons and always comes first.
            if (canCancelOrder(order)) {
                OutlinedAction(
                    if (actionInProgress) "处理中…" else "取消",
                    enabled = !actionInProgress,
                    onClick = { onAction("cancel") },
                )
            }
            // statusBucket returns a plain string, and any value not matched here falls through to
            // a single generic 详情 button.
            when (statusBucket(order.status)) {
                "unpaid" -> OutlinedAction("查看详情", onClick = { onAction("detail") })
                "done" -> {
                    if (canApplyAfterSale(order)) {
                        OutlinedAction("申请售后", onClick = { onAction("aftersale") })
                    }
                    SolidAction("查看详情", onClick = { onAction("detail") })
                }
                "paid" -> {
                    if (canApplyAfterSale(order)) {
                        OutlinedAction("申请售后", onClick = { onAction("aftersale") })
                    }
                    OutlinedAction("查看详情", onClick = { onAction("detail") })
                }
                "shipped" -> {
                    OutlinedAction("查看物流", onClick = { onAction("track") })
                    if (canApplyAfterSale(order)) {
                        OutlinedAction("申请售后", onClick = { onAction("aftersale") })
                    }
                    // When customerReceiptAction returns null, no receipt button is drawn. When
                    // canSubmit is false, its label is still shown, but on a disabled button that
                    // does nothing.
                    customerReceiptAction(order)?.let { receiptAction ->
                        if (receiptAction.canSubmit) {
                            SolidAction(
                                if (actionInProgress) "处理中…" else receiptAction.label,
                                enabled = !actionInProgress,
                                onClick = { onAction("confirm") },
                            )
                        } else {
                            OutlinedAction(receiptAction.label, enabled = false, onClick = {})
                        }
                    }
                }
                else -> OutlinedAction("详情", onClick = { onAction("detail") })
            }
        }

        // The hint line and its spacer appear only when customerOrderActionBlockText returns text
        // for this order.
        customerOrderActionBlockText(order)?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = YxjColor.textHint, fontSize = 10.sp)
        }
    }
}

/*
 * Sorts raw order status strings into four list-filter buckets and decides which customer actions
 * an order shows: confirm receipt, cancel and after-sale. Cancel and after-sale follow the
 * server's capability flags. When either is denied, a combined explanation is built. After a
 * cancel request, the refreshed order and the submit error together decide what result to report.
 */

internal const val FILTER_UNPAID = "unpaid"

internal const val FILTER_PAID = "paid"

internal const val FILTER_SHIPPED = "shipped"

internal const val FILTER_DONE = "done"

internal const val CUSTOMER_RECEIPT_ACTION_LABEL = "确认收货"

/**
 * Matching is exact and case-sensitive after trimming. A null or unlisted status becomes "other",
 * which matches no filter; " shipped " becomes FILTER_SHIPPED.
 */
fun statusBucket(status: String?): String {
    return when (status?.trim()) {
        "pending", "pending_audit" -> FILTER_UNPAID
        "confirmed", "paid" -> FILTER_PAID
        "shipping", "delivering", "shipped",
        "delivered", "picked_up" -> FILTER_SHIPPED
        "completed", "done" -> FILTER_DONE
        else -> "other"
    }
}

fun canConfirmReceipt(status: String?): Boolean {
    // A null status gives false, and any case of "delivered" gives true.
    return status?.trim().equals("delivered", ignoreCase = true)
}

fun canApplyAfterSale(order: OrderDto): Boolean {
    // A missing flag counts as false.
    return order.canApplyAfterSale == true
}

fun customerReceiptAction(order: OrderDto): CustomerReceiptAction? {
    // Returning null means no receipt button is shown.
    if (!canConfirmReceipt(order.status)) return null
    // Cash on delivery orders wait until the payment has been recorded
    if (isCashOnDeliveryPaymentMethod(order.paymentMethod) && order.paidAt.isNullOrBlank()) {
        return CustomerReceiptAction(
            label = "收款核验中",
            canSubmit = false
        )
    }
    return CustomerReceiptAction(
        label = CUSTOMER_RECEIPT_ACTION_LABEL,
        canSubmit = true
    )
}

fun isCashOnDeliveryPaymentMethod(paymentMethod: String?): Boolean {
    // Only the exact code "cod" matches, in any case; otherwise any method containing 货到 counts.
    val normalized = paymentMethod?.trim()?.lowercase().orEmpty()
    return normalized == "cod" || normalized.contains("货到")
}

fun canCancelOrder(order: OrderDto): Boolean {
    return order.canCustomerCancel == true
}

fun customerCancelRefreshOutcome(
    latest: OrderDto?,
    submitError: String?
): CustomerCancelRefreshOutcome {
    // This check runs first, so a cancel that took effect reports success even when the submit
    // call returned an error.
    if (orderActionReachedTarget("cancel", latest?.status)) {
        return CustomerCancelRefreshOutcome(
            confirmed = true,
            message = "订单已取消"
        )
    }
    // A null refresh leaves the result unknown.
    if (latest == null) {
        return CustomerCancelRefreshOutcome(
            confirmed = false,
            message = "取消结果未确认，请检查网络后重新读取订单"
        )
    }
    // A blank server reason is treated as absent, so the submit error is used instead.
    val reason = latest.cancelBlockReason?.takeIf { it.isNotBlank() }
    val message = when {
        reason != null -> "取消失败：$reason（订单已刷新）"
        !submitError.isNullOrBlank() -> "取消失败：$submitError（订单已刷新）"
        else -> "订单未取消，已刷新最新状态"
    }
    return CustomerCancelRefreshOutcome(
        confirmed = false,
        message = message
    )
}

fun customerOrderActionBlockText(order: OrderDto): String? {
    val bucket = statusBucket(order.status)
    // The fallback text applies only when the server sent no reason.
    val cancelBlock = if (bucket in setOf(FILTER_UNPAID, FILTER_PAID) && !canCancelOrder(order)) {
        order.cancelBlockReason ?: "服务端未返回取消能力，请刷新后重试"
    } else {
        null
    }
    val afterSaleBlock = if (bucket in setOf(FILTER_PAID, FILTER_SHIPPED, FILTER_DONE) && !canApplyAfterSale(order)) {
        order.afterSaleBlockReason ?: "服务端未返回售后能力，请刷新后重试"
    } else {
        null
    }
    // A paid order that lacks both flags and has no reasons gets both parts joined by "；". When
    // neither part applies, the empty string becomes null.
    return listOfNotNull(
        cancelBlock?.let { "取消：$it" },
        afterSaleBlock?.let { "售后：$it" }
    )
        .joinToString("；")
        .ifBlank { null }
}

/*
 * Shows an order's after-sale-eligible items in a Material3 dialog and reports the tapped item's
 * id to the caller. Items are filtered on each composition, then either an empty notice or a
 * scrollable list of tappable rows is shown. Closing calls onDismiss, while a pick calls only
 * onSelect.
 */

// Dialog listing the order items eligible for after-sale handling; picking one
// passes its item id to onSelect.
@Composable
fun AfterSaleItemPickerDialog(
    order: OrderDto,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit
) {
    // Only items with a valid id and a positive quantity can be picked.
    val items = order.items.orEmpty().filter { (it.id ?: 0L) > 0L && (it.qty ?: 0) > 0 }
    // The confirm button reuses onDismiss, so the dialog stays on screen until the caller stops
    // composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("选择售后商品") },
        text = {
            if (items.isEmpty()) {
                // Shown when items are null or empty, or when every item fails the id/quantity
                // filter.
                Text("订单缺少可申请售后的商品明细")
            } else {
                // The list scrolls within a 420dp cap instead of growing the dialog with long
                // orders.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        "请选择实际需要处理的商品，下一步再明确数量和金额。",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // The clicked row passes item.id, and its 0L fallback is never reached because
                    // the filter kept only ids above zero.
                    items.forEachIndexed { idx, item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(item.id ?: 0L) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A missing title or spec renders as blank text, so every row
                                // keeps two lines.
                                Text(item.productTitle ?: "", color = YxjColor.textPrimary, fontSize = 13.sp)
                                Text(item.specName ?: "", color = YxjColor.textSecondary, fontSize = 11.sp)
                            }
                            // The quantity here is always positive after filtering; for example,
                            // qty 3 shows 购买 3 件.
                            Text("购买 ${item.qty ?: 0} 件", color = YxjColor.textHint, fontSize = 11.sp)
                        }
                        // Dividers go only between rows: with 3 items, lastIndex is 2, so only idx
                        // 0 and 1 add one.
                        if (idx < items.lastIndex) {
                            HorizontalDivider(color = YxjColor.divider)
                        }
                    }
                }
            }
        }
    )
}

/*
 * Maps order status codes to display labels and colors, and defines two small rounded action
 * buttons for order rows: one white, one filled with the primary color. Each button clips to a
 * 14dp rounded shape before its background and click handler, so both the fill and the press
 * ripple stay inside the rounded corners.
 */

/**
 * The status is trimmed before matching, so " paid " shows 待发货, and spelling variants such as
 * canceled and cancelled share one label. An unknown code falls back to the raw, untrimmed string,
 * and null shows 处理中.
 */
internal fun statusText(status: String?): String = when (status?.trim()) {
    "pending" -> "待处理"
    "pending_audit" -> "待审核"
    "paid" -> "待发货"
    "confirmed" -> "已确认，待发货"
    "shipping" -> "发货处理中"
    "delivering" -> "配送中"
    "shipped" -> "已发货"
    "delivered" -> "已送达"
    "completed", "done" -> "已完成"
    "refunded" -> "已退款"
    "refunding" -> "退款中"
    "cancelled", "canceled" -> "已取消"
    "picked_up" -> "配送员已取货"
    else -> status ?: "处理中"
}

/**
 * The color is chosen from the bucket name that statusBucket returns, not from the raw code. Any
 * bucket other than the four listed gets the secondary text color.
 */
internal fun statusColor(status: String?): Color = when (statusBucket(status)) {
    "done" -> YxjColor.success
    "shipped" -> YxjColor.info
    "paid" -> YxjColor.warning
    "unpaid" -> YxjColor.hot
    else -> YxjColor.textSecondary
}

@Composable
internal fun OutlinedAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // This inner padding adds to the outer padding, giving 20dp horizontal and 8dp vertical in
        // total, against the solid button's 16dp and 6dp.
        Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) {
            Text(text = text, color = YxjColor.textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun SolidAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(YxjColor.primary)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

internal data class StatusTab(val key: String, val label: String)

private val ORDER_STATUS_LABELS: Map<String?, String> = listOf(
    "pending", "pending_audit", "paid", "confirmed", "shipping", "delivering", "shipped", "delivered",
    "picked_up", "completed", "done", "refunding", "refunded", "cancelled", "canceled",
).associateWith { statusText(it) }

/** Same request-version rule as reloadOrders, with plain setters in place of state objects. */
internal suspend fun loadOrderList(
    version: OrderListRequestVersion,
    setLoading: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit,
    setOrders: (List<OrderDto>) -> Unit,
) {
    val requestId = version.next()
    setLoading(true)
    setFailed(false)
    try {
        val loaded = ApiMappers.orderList(NetworkModule.orderApi.orderList(null))
        if (version.isCurrent(requestId)) setOrders(loaded)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        if (version.isCurrent(requestId)) setFailed(true)
    } finally {
        if (version.isCurrent(requestId)) setLoading(false)
    }
}

/** Orders waiting for or on delivery may apply for after-sale; done orders have their own button. */
internal fun canApplyAfterSaleForStatus(status: String?): Boolean =
    statusBucket(status) in setOf(FILTER_PAID, FILTER_SHIPPED)

internal object AppTextStyles {
    fun regular(size: Float, color: Color) = TextStyle(fontSize = size.sp, color = color, fontWeight = FontWeight.Normal)
    fun medium(size: Float, color: Color) = TextStyle(fontSize = size.sp, color = color, fontWeight = FontWeight.Medium)
    fun semiBold(size: Float, color: Color) = TextStyle(fontSize = size.sp, color = color, fontWeight = FontWeight.SemiBold)
}

internal object YxjButton {
    enum class Variant { Outline }
}

@Composable
private fun YxjButton(text: String, onClick: () -> Unit, variant: YxjButton.Variant) {
    when (variant) {
        YxjButton.Variant.Outline -> OutlinedAction(text, onClick = onClick)
    }
}

/*
 * Reloads the order list and copies the result into Compose state through small read and write
 * helpers. Each reload takes a request id from the version object and checks it after the network
 * call, so only the newest request writes orders or flags.
 */

private fun readPage(page: MutableState<Int>): Int = page.value

private fun writePage(page: MutableState<Int>, value: Int) {
    page.value = value
}

private fun readOrders(orders: MutableState<List<OrderDto>>): List<OrderDto> = orders.value

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readLoadFailed(loadFailed: MutableState<Boolean>): Boolean = loadFailed.value

private fun writeLoadFailed(loadFailed: MutableState<Boolean>, value: Boolean) {
    loadFailed.value = value
}

private fun writeOrders(orders: MutableState<List<OrderDto>>, value: List<OrderDto>) {
    orders.value = value
}

private fun readSelected(selected: MutableState<OrderDto?>): OrderDto? = selected.value

private fun readConfirmDeleteId(confirmDeleteId: MutableIntState): Int = confirmDeleteId.intValue

// Only the most recent request may update the screen state.
internal suspend fun reloadOrders(
    version: OrderListRequestVersion,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    orders: MutableState<List<OrderDto>>,
) {
    // Taking a fresh id first makes any earlier in-flight request stale, so its result and flag
    // changes are skipped.
    val requestId = version.next()
    writeLoading(loading, true)
    // Cleared before the call and set true only when the call fails.
    writeLoadFailed(loadFailed, false)
    try {
        val loaded = ApiMappers.orderList(
            NetworkModule.orderApi.orderList(null),
        )
        if (!version.isCurrent(requestId)) {
            // A stale request leaves loading alone; the newer request clears it.
            return
        }
        writeOrders(orders, loaded)
    } catch (error: CancellationException) {
        if (version.isCurrent(requestId)) {
            writeLoading(loading, false)
        }
        throw error
    } catch (_: Throwable) {
        if (version.isCurrent(requestId)) {
            writeLoadFailed(loadFailed, true)
        }
    }
    if (version.isCurrent(requestId)) {
        writeLoading(loading, false)
    }
}
