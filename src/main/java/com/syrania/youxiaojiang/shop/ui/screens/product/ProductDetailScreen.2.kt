/*
 * Draws a full-width, centered placeholder block for a product detail section: a small
 * hint-colored message, optionally followed by a tappable action label.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * The message is always shown; compact cuts the vertical padding from 20dp to 8dp for tight
 * layouts.
 */
@Composable
private fun DetailSectionState(
    message: String,
    actionText: String? = null,
    compact: Boolean = false,
    onAction: (() -> Unit)? = null,
) {
    // Background comes before padding, so the paper color fills the padded area too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(YxjColor.bgPaper)
            .padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = YxjColor.textHint,
            fontSize = 12.sp,
        )
        // The action link is shown only when both its label and handler are given
        if (actionText != null && onAction != null) {
            // The 6dp gap exists only alongside the link, so a message-only block keeps no
            // trailing space.
            Spacer(Modifier.height(6.dp))
            // Clipping before clickable keeps the press ripple inside the 14dp rounded corners,
            // and padding after clickable makes the padded area part of the tap target.
            Text(
                text = actionText,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = YxjColor.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
