package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The only label shown that sets FontWeight.Bold; the others keep the default weight.
 */
internal val vipDayViewCouponsLabel: @Composable (RowScope.() -> Unit) = {
  Text(text = "\u67e5\u770b\u4f18\u60e0\u5238", color = VipDeep, fontWeight = FontWeight.Bold)
}
