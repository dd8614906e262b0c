package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceApplyRequest
import com.syrania.youxiaojiang.shop.data.model.InvoiceEligibleOrder
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.UUID
import kotlinx.coroutines.launch

// Dialog that loads eligible orders and invoice headers, lets the user pick one of each,
// and submits the invoice request.
@Composable
private fun ApplyInvoiceDialog(
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps this id across configuration changes, so every submit from this
    // dialog, including a retry after a failure, sends the same clientRequestId.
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
        // Each load takes a new generation number. runCatching also catches cancellation, so a
        // load cancelled by a newer retryKey still reaches the generation check below and stops
        // there.
        val generation = ++loadGeneration
        orderLoading = true
        headerLoading = true
        orderError = null
        headerError = null
        // Headers and orders are fetched one after the other. Each call is wrapped separately, so
        // a failure in one still lets the other's result be applied.
        val headerResult = runCatching { NetworkModule.yxjP2Api.headers() }
        val orderResult = runCatching { NetworkModule.yxjP2Api.invoiceEligibleOrders() }
        // A newer load has started meanwhile; drop these results.
        if (generation != loadGeneration) return@LaunchedEffect
        headerResult
            .onSuccess {
                headers = it
                val headerIds = it.mapNotNull { header -> header.id }
                // A still-present selection is kept. Otherwise the default header is picked, then
                // the first one. Example: ids [3, 5 (default)] with 3 selected keeps 3, and with 7
                // selected switches to 5. A selection of null is never in headerIds, so the first
                // load also picks here.
                if (selectedHeaderId !in headerIds) {
                    // If the chosen header has a null id, the selection stays null and submit
                    // stays disabled.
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
                // Orders are never auto-selected. A selection that vanished from the new list is
                // only cleared.
                if (selectedOrderId !in it.map { order -> order.orderId }) selectedOrderId = null
            }
            .onFailure {
                orders = emptyList()
                selectedOrderId = null
                orderError = it.message ?: "网络连接异常"
            }
        // Both flags clear together, after both results are applied. Neither section shows its
        // list while the other is still loading.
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
                    val body = InvoiceApplyRequest(
                        orderId = orderId, headerId = headerId,
                        reason = reason.trim(), clientRequestId = clientRequestId
                    )
                    runCatching { NetworkModule.yxjP2Api.applyInvoice(body) }
                        .onSuccess {
                            Toast.makeText(context, "开票申请已提交，请等待商家审核", Toast.LENGTH_SHORT).show()
                            onSubmitted()
                        }
                        .onFailure {
                            // submitting is reset only on failure. On success it stays true and
                            // the buttons stay disabled until onSubmitted takes over.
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
                    // A retry bumps retryKey, which reloads both orders and headers even if only
                    // one of them failed.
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
                                // toPlainString keeps the amount out of exponent form, e.g. 1E+2
                                // shows as 100.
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
                                Text(typeLabel(h.type), color = YxjColor.textSecondary, fontSize = 10.sp)
                            }
                            // The badge appears only when isDefault is exactly true. A null value
                            // counts as not default.
                            if (h.isDefault == true) Text("默认", color = YxjColor.info, fontSize = 10.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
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
