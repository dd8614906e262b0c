package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 首页未读数角标文字，超过 99 显示 "99+"。 */
internal fun HomeHeaderBadgeText(
    unread: State<Int>,
): @Composable RowScope.() -> Unit = {
    // Values above 99 collapse, so 100 or 5000 shows "99+" and 99 shows "99"; negatives print
    // unchanged.
    Text(
        text = if (unread.value > 99) "99+" else unread.value.toString(),
        color = YxjColor.primaryDark,
        fontSize = 9.sp,
    )
}
