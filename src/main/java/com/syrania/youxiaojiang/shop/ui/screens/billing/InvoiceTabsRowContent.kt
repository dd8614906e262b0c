/*
 * Fills a lazy list scope with selectable tab chips driven by one shared MutableState. Reading
 * tabIdx.value inside each item ties every chip's styling to the selection. A click that writes a
 * new index therefore restyles both the previously selected chip and the newly selected one. Items
 * carry no keys, so chips are identified only by position.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * Draws one rounded chip per entry of INV_TABS; tabIdx holds the selected index, which
 * every chip reads and any chip can set.
 */
internal class InvoiceTabsRowContent(
    private val tabIdx: MutableState<Int>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val tabs = INV_TABS
        // The count comes from INV_TABS on each invoke. Without keys, reordering INV_TABS moves
        // the selection to whatever tab sits at the stored index.
        scope.items(
            count = tabs.size,
            key = null,
            contentType = { null }
        ) { idx ->
            val tab = tabs[idx]
            // For example, tabIdx 2 marks only the third chip as selected. A value outside 0 until
            // tabs.size selects no chip at all.
            val sel = idx == tabIdx.value
            // Click handler is kept across recompositions of the same tab index
            val onTabClick = remember(idx) {
                { tabIdx.value = idx }
            }
            val bg = if (sel) YxjColor.primary else YxjColor.bgPaperWarm
            val fg = if (sel) Color.White else YxjColor.textPrimary
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(bg)
                    .clickable(onClick = onTabClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = tab.label,
                    color = fg,
                    fontSize = 12.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
