/*
 * Maps order status codes to display labels and colors, and defines two small rounded action
 * buttons for order rows: one white, one filled with the primary color. Each button clips to a
 * 14dp rounded shape before its background and click handler, so both the fill and the press
 * ripple stay inside the rounded corners.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * The status is trimmed before matching, so " paid " shows 待发货, and spelling variants such as
 * canceled and cancelled share one label. An unknown code falls back to the raw, untrimmed string,
 * and null shows 处理中.
 */
private fun statusText(status: String?): String = when (status?.trim()) {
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
private fun statusColor(status: String?): Color = when (statusBucket(status)) {
    "done" -> YxjColor.success
    "shipped" -> YxjColor.info
    "paid" -> YxjColor.warning
    "unpaid" -> YxjColor.hot
    else -> YxjColor.textSecondary
}

@Composable
private fun OutlinedAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // This inner padding adds to the outer padding, giving 20dp horizontal and 8dp vertical in
        // total, against the solid button's 16dp and 6dp.
        androidx.compose.foundation.layout.Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) {
            androidx.compose.material3.Text(text = text, color = YxjColor.textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SolidAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(YxjColor.primary)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        androidx.compose.material3.Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
