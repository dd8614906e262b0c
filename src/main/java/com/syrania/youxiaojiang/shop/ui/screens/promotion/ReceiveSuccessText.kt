/*
 * Renders a fixed bold success label in the VipDeep colour once a coupon is received.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * 领券成功状态
 */
@Composable
fun ReceiveSuccessText() {
    // The function takes no parameters, so callers cannot change this text or its style.
    Text(
        text = "🎉 领券成功",
        color = VipDeep,
        fontWeight = FontWeight.Bold
    )
}
