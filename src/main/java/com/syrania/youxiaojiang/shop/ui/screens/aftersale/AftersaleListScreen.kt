/*
 * 售后记录：列表、点开后的详情（状态、商家回复、退货地址、换货履约），以及可寄回时填写物流公司和
 * 运单号寄回商品。The detail is read again by id each time a card is opened; ship-back results are
 * written back into both the detail and the list row.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.screens.order.OrderPageTopBar
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AftersaleListScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    val records = remember { mutableStateOf<List<CustomerAfterSaleDto>>(emptyList()) }
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val detail = remember { mutableStateOf<CustomerAfterSaleDto?>(null) }
    val detailFailed = remember { mutableStateOf(false) }
    val shipSubmitting = remember { mutableStateOf(false) }
    val carrier = remember { mutableStateOf("") }
    val tracking = remember { mutableStateOf("") }

    LaunchedEffect(Unit) { aftersaleListLoad(loading, loadFailed, records) }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        OrderPageTopBar("售后记录", nav)
        when {
            loading.value -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
            loadFailed.value -> Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty("售后记录读取失败", "未把网络故障当成暂无记录", "重新读取") {
                    scope.launch { aftersaleListScreenReload(loading, loadFailed, records) }
                }
            }
            records.value.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty("暂无售后记录")
            }
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
                items(records.value.size) { index -> AftersaleListItemContent(index, records.value, selectedId) }
            }
        }
    }

    val id = selectedId.value ?: return
    LaunchedEffect(id) {
        detail.value = null
        detailFailed.value = false
        carrier.value = ""
        tracking.value = ""
        try {
            detail.value = requireAfterSaleRecord(NetworkModule.afterSaleApi.detail(id), id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            detailFailed.value = true
        }
    }
    AlertDialog(
        onDismissRequest = { selectedId.value = null },
        confirmButton = { TextButton(onClick = { selectedId.value = null }) { Text("关闭") } },
        title = { Text("售后详情") },
        text = {
            val record = detail.value
            Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                when {
                    record != null -> AftersaleDetailContent(record)
                    detailFailed.value -> Text("详情读取失败，请关闭后重试", color = YxjColor.textHint, fontSize = 12.sp)
                    else -> Text("读取中…", color = YxjColor.textHint, fontSize = 12.sp)
                }
                if (record?.canShipBack == true) {
                    Spacer(Modifier.height(10.dp))
                    Text("寄回商品", color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = carrier.value, onValueChange = AftersaleCarrierInputAction(carrier),
                        label = { Text("物流公司") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = tracking.value, onValueChange = AftersaleTrackingInputHandler(tracking),
                        label = { Text("运单号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = AftersaleShipBackAction({ company, no ->
                            if (company.isEmpty() || no.isEmpty()) {
                                Toast.makeText(ctx, "请填写物流公司和运单号", Toast.LENGTH_SHORT).show()
                            } else if (!shipSubmitting.value) {
                                shipSubmitting.value = true
                                scope.launch { submitShipBack(id, company, no, ctx, detail, records, shipSubmitting) }
                            }
                        }, carrier, tracking),
                        enabled = !shipSubmitting.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { AftersaleSubmitLabel(shipSubmitting.value) }
                }
            }
        },
    )
}

@Composable
private fun AftersaleDetailContent(record: CustomerAfterSaleDto) {
    DetailLine("状态", aftersaleStatusText(record.status))
    DetailLine("申请编号", record.refundNo)
    DetailLine("订单号", record.orderNo)
    DetailLine("商品", listOfNotNull(record.productName, record.specName).joinToString(" "))
    DetailLine("类型", aftersaleTypeText(record.type))
    DetailLine("数量", record.refundQuantity?.toString())
    DetailLine("金额", record.refundAmount?.let { "¥${it.toPlainString()}" })
    DetailLine("原因", record.reason)
    DetailLine("说明", record.description)
    DetailLine("商家回复", record.merchantReply)
    DetailLine("退货地址", record.returnAddress)
    DetailLine("寄回物流", listOfNotNull(record.returnLogisticsCompany, record.logisticsNo).joinToString(" "))
    DetailLine("退款时间", record.refundTime)
    record.exchangeFulfillment?.let { f ->
        Spacer(Modifier.height(8.dp))
        Text("换货进度", color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        DetailLine("状态", exchangeStatusText(f.status))
        DetailLine("换货商品", listOfNotNull(f.replacementProductName, f.replacementSpec).joinToString(" "))
        DetailLine("数量", f.quantity?.toString())
        DetailLine("发货单号", f.logisticsNo)
        DetailLine("发出时间", f.dispatchedAt)
        DetailLine("送达时间", f.deliveredAt)
    }
}

@Composable
private fun DetailLine(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(0.35f))
        Text(value, color = YxjColor.textPrimary, fontSize = 12.sp, modifier = Modifier.weight(0.65f))
    }
}

/** 售后卡片：申请编号、状态、商品、数量、金额和申请时间。 */
@Composable
fun AftersaleCard(record: CustomerAfterSaleDto, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(record.refundNo ?: "#${record.id}", color = YxjColor.textHint, fontSize = 11.sp,
                modifier = Modifier.weight(1f))
            Text(aftersaleStatusText(record.status), color = YxjColor.primary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Text(record.productName ?: "", color = YxjColor.textPrimary, fontSize = 13.sp, maxLines = 1)
        Text(record.specName ?: "", color = YxjColor.textHint, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Row {
            Text("${aftersaleTypeText(record.type)} · ${record.refundQuantity ?: 0} 件", color = YxjColor.textSecondary,
                fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text("¥${record.refundAmount?.toPlainString() ?: "0"}", color = YxjColor.primary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }
        record.createTime?.let { Text(it, color = YxjColor.textHint, fontSize = 10.sp) }
    }
}

internal suspend fun aftersaleListScreenReload(
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    records: MutableState<List<CustomerAfterSaleDto>>,
) {
    loading.value = true
    loadFailed.value = false
    try {
        records.value = NetworkModule.afterSaleApi.list()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        loadFailed.value = true
    } finally {
        loading.value = false
    }
}

/** The server's record must be the one asked for. */
internal fun requireAfterSaleRecord(dto: CustomerAfterSaleDto, id: Long): CustomerAfterSaleDto {
    require(dto.id == id) { "售后记录编号不符" }
    return dto
}

/** The record carries the company and tracking number that were sent. */
internal fun shipBackWasCommitted(dto: CustomerAfterSaleDto?, company: String, tracking: String): Boolean =
    dto != null && dto.returnLogisticsCompany == company && dto.logisticsNo == tracking

internal fun aftersaleTypeText(type: String?): String = when (type) {
    "refund_only" -> "仅退款"
    "return_refund" -> "退货退款"
    "exchange" -> "换货"
    else -> type ?: "售后"
}

internal fun aftersaleStatusText(status: String?): String = when (status) {
    "pending" -> "待审核"
    "approved" -> "已同意"
    "returning" -> "退货寄回中"
    "refunded" -> "已退款"
    "exchanging" -> "换货中"
    "completed" -> "已完成"
    "rejected" -> "已拒绝"
    "cancelled" -> "已取消"
    else -> status ?: "处理中"
}

private fun exchangeStatusText(status: String?): String = when (status) {
    "pending" -> "待发出"
    "dispatched" -> "已发出"
    "delivered" -> "已送达"
    else -> status ?: "处理中"
}
