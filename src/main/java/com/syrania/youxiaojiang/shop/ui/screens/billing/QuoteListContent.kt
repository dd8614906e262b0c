package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.data.model.Quote

/** The quote list body: one row per quote, followed by a trailing spacer item. */
@OptIn(ExperimentalMaterial3Api::class)
internal class QuoteListContent(
    private val quotes: MutableState<List<Quote>>,
    private val detailFor: MutableState<Quote?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Reads quotes.value each time the list body is built, so assigning a new list rebuilds
        // the rows. No key is given, so rows are identified by position.
        scope.items(items = quotes.value) { q ->
            ListItem(
                headlineContent = { Text(q.title.ifBlank { "(无标题报价)" }) },
                supportingContent = { Text(q.customerName ?: "未关联客户") },
                trailingContent = { Text("¥${formatCents(q.totalCents)}") },
                modifier = Modifier.clickable { detailFor.value = q },
            )
            Divider()
        }
        // Added even when quotes is empty, leaving 80dp of blank space after the last row.
        item { Spacer(Modifier.height(80.dp)) }
    }
}
