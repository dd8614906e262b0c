package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * Uses YxjColor.textSecondary rather than VipDeep, matching closeLabel and cancelLabel.
 */
internal val vipDayContinueBrowsingLabel: @Composable (RowScope.() -> Unit) = {
  Text(text = "\u7ee7\u7eed\u901b", color = YxjColor.textSecondary)
}
