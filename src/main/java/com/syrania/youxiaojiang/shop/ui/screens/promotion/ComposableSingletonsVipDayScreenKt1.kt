package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as groupBuyRowLambda, but colored VipDeep instead of GroupRed.
 */
internal val vipDayRetryLabel: @Composable (RowScope.() -> Unit) = {
  Text(text = "\u91cd\u8bd5", color = VipDeep)
}
