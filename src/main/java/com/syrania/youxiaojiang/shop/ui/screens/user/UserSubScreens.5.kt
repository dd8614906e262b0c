package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Reads a coupon's fields and draws its value, conditions, expiry and use note.
@Composable
internal fun CouponCard(coupon: Map<String, Any>) {
    val couponName = coupon["couponName"]?.toString()?.ifBlank { "优惠券" } ?: "优惠券"
    val type = coupon["type"]?.toString()
    // Values that are not Numbers (such as numeric strings), negative or non-finite become null
    // and drop out of the texts below.
    val offAmount = (coupon["offAmount"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0 }
    val minAmount = (coupon["minAmount"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0 }
    // Only a rate in (0, 1] is kept, so 0, negative, above-1 and non-finite values fall back to
    // the amount or the generic text. A rate of 0.85 shows as "8.5折".
    val discountRate = (coupon["discountRate"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 1 }
    // Blank expiry hides the expiry row. The 'T' separator becomes a space and the value is cut to
    // 16 characters, so a "yyyy-MM-ddTHH:mm:ss" value keeps only minutes.
    val expireTime = coupon["expireTime"]?.toString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.replace('T', ' ')
        ?.take(16)

    // A discount coupon without a valid rate falls through to the amount, then to the generic
    // label.
    val rightBlock = when {
        type == "discount" && discountRate != null -> "%.1f折".format(discountRate * 10)
        // "%.0f" rounds half up, so an offAmount of 9.5 shows as "¥10".
        offAmount != null -> "¥%.0f".format(offAmount)
        else -> "优惠"
    }
    val condition = when {
        // Both amounts are required. If either is missing, the generic settlement text is shown.
        type == "full_off" && minAmount != null && offAmount != null -> "满¥%.0f减¥%.0f".format(minAmount, offAmount)
        type == "no_threshold" && offAmount != null -> "无门槛减¥%.0f".format(offAmount)
        type == "discount" && discountRate != null -> "结算时按%.1f折生效".format(discountRate * 10)
        else -> "具体优惠以结算页为准"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(116.dp)
            .clip(RoundedCornerShape(10.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(100.dp)
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        listOf(YxjColor.gradStart, YxjColor.gradEnd)
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(rightBlock, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("优惠券", color = Color.White.copy(alpha = 0.85f), fontSize = 10.sp)
            }
        }
        // weight(1f) gives this column all width left after the fixed 100dp block.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color.White)
                .padding(14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(couponName, color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(condition, color = YxjColor.textSecondary, fontSize = 11.sp)
            if (expireTime != null) {
                Spacer(Modifier.height(3.dp))
                Text("有效期至 $expireTime", color = YxjColor.textHint, fontSize = 10.sp)
            }
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(YxjColor.primary)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("结算时选择", color = Color.White, fontSize = 10.sp)
            }
        }
    }
}
