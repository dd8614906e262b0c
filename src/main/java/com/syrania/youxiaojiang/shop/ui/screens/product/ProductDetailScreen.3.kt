/*
 * Draws a stateless quantity selector for the product detail screen. The caller owns the quantity,
 * receives a callback for each tap, and passes the new value back in. The buttons bound taps to
 * the range 1 to 99 by turning off their click handling at the limits.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Quantity stepper: a row with a decrement button, the current quantity, and an increment button.
@Composable
private fun QtyStepper(qty: Int, enabled: Boolean, onDec: () -> Unit, onInc: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Decrement accepts taps only when enabled is true and qty is above 1. At qty 1 the tap is
        // ignored, so onDec never fires there.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(YxjColor.BgPaperAlt)
                .clickable(enabled = enabled && qty > 1, onClick = onDec),
            contentAlignment = Alignment.Center,
        ) { Text("\u2212", color = YxjColor.TextPrimary, fontSize = 18.sp) }
        // The fixed 48dp width keeps both buttons in place when the count grows from one digit to
        // two, such as 9 to 10.
        Text(
            "$qty",
            modifier = Modifier.width(48.dp),
            textAlign = TextAlign.Center,
            color = YxjColor.TextPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
        // Increment accepts taps only below 99. From 98, one tap lets the caller reach 99, and
        // after that onInc stops firing.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(YxjColor.TextPrimary)
                .clickable(enabled = enabled && qty < 99, onClick = onInc),
            contentAlignment = Alignment.Center,
        ) { Text("+", color = Color.White, fontSize = 18.sp) }
    }
}
