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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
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
            androidx.compose.material3.Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
            )
            androidx.compose.material3.Text(
                "我的订单", color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // 状态栏：白底，选中项粉字 + 20×2 下划线。
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth().background(Color.White),
        ) {
            // Each tab takes weight 1f, so all five share the width equally. A tap only changes
            // selectedTab, which re-filters visible.
            TABS.forEachIndexed { i, t ->
                val selected = i == selectedTab
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(1f).clickable { selectedTab = i }.padding(vertical = 12.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    androidx.compose.material3.Text(
                        t.label, color = if (selected) YxjColor.primary else YxjColor.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
                    // The underline box is always laid out and is only made transparent when
                    // unselected, so the tab height stays the same whichever tab is chosen.
                    androidx.compose.foundation.layout.Box(
                        androidx.compose.ui.Modifier.width(20.dp).height(2.dp)
                            .background(if (selected) YxjColor.primary else Color.Transparent),
                    )
                }
            }
        }
        androidx.compose.material3.HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)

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
                            o.items.forEach { item ->
                                Row(Modifier.fillMaxWidth()) {
                                    Text(item.productTitle, style = AppTextStyles.regular(13f, YxjColor.textPrimary),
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
                                YxjButton("查看详情", onClick = { nav.navigate(Routes.orderDetail(o.id)) },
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
