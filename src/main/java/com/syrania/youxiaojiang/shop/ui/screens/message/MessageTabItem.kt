/*
 * Draws one message tab chip for a lazy row. Each chip reads and writes the shared
 * selectedIdxState, so tapping any chip moves the selection and recomposes every chip's highlight.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// 消息 tab 行 itemsIndexed 的单元内容：选中态高亮，点击切换选中 tab
@Composable
internal fun LazyItemScope.MessageTabItem(
    index: Int,
    items: List<MsgTab>,
    selectedIdxState: MutableState<Int>
) {
    val tab = items[index]
    // Selection is tracked by position, so reordering items changes which tab appears selected.
    val selected = index == selectedIdxState.value
    // Clipping comes before background and clickable so that the fill and the touch ripple stay
    // inside the 14dp rounded corners. Padding comes last, so the whole chip, padding included,
    // responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) YxjColor.primary else YxjColor.bgPaperWarm)
            .clickable { selectedIdxState.value = index }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            text = "${tab.icon} ${tab.label}",
            color = if (selected) Color.White else YxjColor.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
