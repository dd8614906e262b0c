/*
 * Draws one quote row in a lazy list: it reads the quote at index i and shows it as a QuoteCard.
 * Clicking the card writes that quote into the shared detailFor state. An 8dp spacer then
 * separates the row from the next one.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.data.model.Quote

/** 报价列表项：点击时将该报价设为 detailFor，下方留 8dp 间距。 */
internal class QuoteItemContent(
    private val items: List<Quote>,
    private val detailFor: MutableState<Quote?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val q = items[i]
        QuoteCard(q, onClick = { detailFor.value = q })
        Spacer(Modifier.height(8.dp))
    }
}
