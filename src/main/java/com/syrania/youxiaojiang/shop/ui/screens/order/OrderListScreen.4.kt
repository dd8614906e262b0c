/*
 * Shows an order's after-sale-eligible items in a Material3 dialog and reports the tapped item's
 * id to the caller. Items are filtered on each composition, then either an empty notice or a
 * scrollable list of tappable rows is shown. Closing calls onDismiss, while a pick calls only
 * onSelect.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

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
                        color = YxjColor.TextSecondary,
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
                                Text(item.productTitle ?: "", color = YxjColor.TextPrimary, fontSize = 13.sp)
                                Text(item.specName ?: "", color = YxjColor.TextSecondary, fontSize = 11.sp)
                            }
                            // The quantity here is always positive after filtering; for example,
                            // qty 3 shows 购买 3 件.
                            Text("购买 ${item.qty ?: 0} 件", color = YxjColor.TextHint, fontSize = 11.sp)
                        }
                        // Dividers go only between rows: with 3 items, lastIndex is 2, so only idx
                        // 0 and 1 add one.
                        if (idx < items.lastIndex) {
                            HorizontalDivider(color = YxjColor.Divider)
                        }
                    }
                }
            }
        }
    )
}
