/*
 * Returns the last visible list item's index, or -1 when nothing is visible.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleItemIndex(
    private val listState: LazyListState
) : () -> Int? {
    override fun invoke() = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
