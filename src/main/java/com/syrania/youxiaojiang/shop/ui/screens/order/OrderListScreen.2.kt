/*
 * Renders one order as a tappable card: a header with the order number and status, the first three
 * item rows, the totals, a status-dependent row of action buttons and an optional hint line. Taps
 * on the card go to onClick, and every button reports a string key through onAction ("cancel",
 * "detail", "aftersale", "track" or "confirm"). While actionInProgress is true, the cancel and
 * confirm-receipt buttons are disabled and show 处理中…, so the caller must reset the flag once the
 * action finishes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.data.model.OrderItemDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// A single order card: its header, up to three item rows, its totals and the row of action buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrderCard(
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
