package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 报价分栏行：选中项高亮，点击切换 tabIdx。 */
internal class TabRowContent(
    private val tabIdx: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(row: LazyListScope) {
        // tabIdx.value is read inside each item, so a click that writes the tapped index recomposes
        // the row and moves the highlight.
        // Tabs always come from QUOTE_TABS, so tabIdx should index into it. An out-of-range value
        // matches no i and leaves every tab unhighlighted.
        row.itemsIndexed(
            items = QUOTE_TABS,
            itemContent = { i, tab ->
                val selected = i == tabIdx.value
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) YxjColor.primary else YxjColor.bgPaperWarm)
                        .clickable { tabIdx.value = i }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        tab.label,
                        color = if (selected) Color.White else YxjColor.textPrimary,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            },
        )
    }
}
