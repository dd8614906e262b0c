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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.Invoice
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

/**
 * Tabs are addressed by position: tabIdx indexes this list, so reordering entries changes which
 * status each tab filters on. The first entry is the default selection.
 */
private val INV_TABS = listOf(InvTab("", "全部"), InvTab("pending", "待审批"),
    InvTab("approved", "已审批"), InvTab("issued", "已开具"), InvTab("rejected", "已驳回"),
    InvTab("red_issued", "已红冲"))

@Composable
fun InvoiceManageScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    var tabIdx by remember { mutableStateOf(0) }
    var list by remember { mutableStateOf<List<Invoice>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var retryKey by remember { mutableStateOf(0) }
    var reloadGeneration by remember { mutableIntStateOf(0) }
    var showApply by remember { mutableStateOf(false) }

    // 以代次号丢弃过期的加载结果
    suspend fun reload() {
        // Every call takes a new generation number, and the check passed on is true only while no
        // later reload has started. Loads from a tab change and from a submitted application can
        // overlap, so this lets only the newest one update the loading flag, error and list.
        val generation = ++reloadGeneration
        // The status filter is read from the tab at call time. Changing the tab keys the effect
        // below and starts a fresh reload.
        reloadInvoices(INV_TABS[tabIdx].status, { generation == reloadGeneration },
            { isLoading = it }, { loadError = it }, { list = it })
    }

    // A new tab or retry cancels the running effect and starts it again. Incrementing retryKey
    // reruns the same tab, which setting tabIdx to its current value would not do.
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
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                    Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
                Text("发票管理", color = Color.White, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
                // This spacer pushes the header pill to the trailing edge.
                Spacer(Modifier.weight(1f))
                // 管理抬头：白色 18% 透明度 pill
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable { nav.navigate(ShopRoutes.INVOICE_APPLY) }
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
                // Tabs are built by index rather than by item, so a click can store the position
                // directly in tabIdx.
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

            // The state is chosen from the loading flag, the error and the list size. Keep every
            // branch that fills space using weight(1f) so the column layout matches across states.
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
                // Both states draw whatever list currently holds, so earlier rows stay visible
                // instead of being replaced by a spinner.
                BillingLoadPresentation.Content, BillingLoadPresentation.StaleContent -> {
                    LazyColumn(contentPadding = PaddingValues(12.dp), modifier = Modifier.weight(1f).fillMaxWidth()) {
                        items(list) { inv ->
                            Card(Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    // Header：V图标 + 开票主体 + (开票中加载指示) + 状态徽章
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(Modifier.size(32.dp).clip(RoundedCornerShape(50))
                                            .background(YxjColor.primary.copy(alpha = 0.08f)),
                                            contentAlignment = Alignment.Center) {
                                            Text("V", color = YxjColor.primary, fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold)
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        Text(inv.fopName ?: "无", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f))
                                        // 开票中：加载微动画
                                        if (inv.status == "pending" || inv.status == "approved") {
                                            LoadingIndicator(size = 14.dp)
                                            Spacer(Modifier.width(6.dp))
                                        }
                                        // 状态徽章（药丸胶囊：10% 同色背景 + 文字）
                                        val statusText = when (inv.status) {
                                            "pending" -> "待审批"; "approved" -> "审批通过"; "issued" -> "已开具"
                                            "rejected" -> "已驳回"; "red_issued" -> "已红冲"; else -> inv.status
                                        }
                                        // Unlisted statuses, including any unknown value, use the
                                        // secondary text colour. The badge background is the same
                                        // colour at 10% alpha.
                                        val sc = when (inv.status) {
                                            "issued" -> YxjColor.success; "approved" -> YxjColor.info
                                            "pending" -> YxjColor.pending; "red_issued" -> YxjColor.rejected
                                            else -> YxjColor.textSecondary
                                        }
                                        Text(statusText, color = sc, fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.clip(RoundedCornerShape(50)).background(sc.copy(0.1f))
                                                .padding(horizontal = 8.dp, vertical = 2.dp))
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    // 金额 + 票据类型
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Row {
                                            Text("¥ ", color = YxjColor.primary, fontSize = 13.sp)
                                            // The amount is shown as received with no formatting,
                                            // and a dash replaces a null value.
                                            Text(inv.amount ?: "—", color = YxjColor.primary, fontSize = 22.sp,
                                                fontWeight = FontWeight.Bold)
                                        }
                                        Spacer(Modifier.weight(1f))
                                        // A null or empty invoice type hides the chip entirely, so
                                        // no empty pill is drawn.
                                        inv.invoiceType?.takeIf { it.isNotEmpty() }?.let { t ->
                                            Text(t, color = YxjColor.textSecondary, fontSize = 11.sp,
                                                modifier = Modifier.clip(RoundedCornerShape(50))
                                                    .background(YxjColor.bgPage)
                                                    .padding(horizontal = 7.dp, vertical = 2.dp))
                                        }
                                    }
                                    // 申请时间 / 开票时间
                                    inv.createdAt?.let { Text("申请时间 $it", fontSize = 11.sp, color = YxjColor.textSecondary,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    inv.approveTime?.let { Text("开票时间 $it", fontSize = 11.sp, color = YxjColor.textSecondary,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    // 退回备注
                                    val rb = inv.rejectReason?.takeIf { it.isNotEmpty() }
                                    // The rejection note row appears only for a non-empty reason.
                                    // It is limited to one line, and the label stays fixed while
                                    // the reason takes the remaining width.
                                    if (rb != null) {
                                        Row(Modifier.fillMaxWidth().padding(top = 6.dp)
                                            .clip(RoundedCornerShape(4.dp)).background(YxjColor.rejected.copy(0.05f))
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                            verticalAlignment = Alignment.CenterVertically) {
                                            Text("退回备注：", color = YxjColor.rejected, fontSize = 11.sp)
                                            Text(rb, color = YxjColor.rejected, fontSize = 11.sp,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 申请开票弹窗
    if (showApply) {
        ApplyInvoiceDialog(
            { showApply = false },
            { showApply = false; scope.launch { reload() } },
        )
    }
}
