/*
 * Adapts an item-based span lambda to the index-based signature a lazy grid uses, passing the span
 * scope through unchanged; items[index] throws for indexes outside the list.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class VipDayListSpanAdapter(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
