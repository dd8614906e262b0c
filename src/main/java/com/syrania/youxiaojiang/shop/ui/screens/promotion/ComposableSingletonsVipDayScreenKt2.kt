package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Grid item content that draws nothing and only adds 16.dp of height.
 */
internal val vipDayGridSpacerFirst: @Composable (LazyGridItemScope.() -> Unit) = {
  Spacer(Modifier.height(16.dp))
}
