package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same 16.dp as vipDayGridSpacerFirst, but a separate val, so editing one leaves the other
 * unchanged.
 */
internal val vipDayGridSpacerSecond: @Composable (LazyGridItemScope.() -> Unit) = {
  Spacer(Modifier.height(16.dp))
}
