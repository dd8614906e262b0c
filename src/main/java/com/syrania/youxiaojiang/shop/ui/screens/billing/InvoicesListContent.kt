/*
 * Emits one card per invoice, each followed by an 8 dp gap, and then a single 80 dp spacer. The
 * list is read from invoices.value once per invoke, and the item lambdas index into that same
 * captured list.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.shop.data.model.Invoice

internal class InvoicesListContent(
    private val invoices: MutableState<List<Invoice>>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val list = invoices.value
        // An empty invoice list still emits the trailing spacer item.
        scope.items(
            count = list.size,
            key = null,
            contentType = { idx -> InvoiceListContentType(list[idx]) },
            itemContent = { idx ->
                val inv = list[idx]
                InvoiceCard(inv)
                Spacer(modifier = Modifier.height(8.dp))
            }
        )
        // Trailing item after the invoice list, so the last card clears the floating button
        scope.item { Spacer(Modifier.height(80.dp)) }
    }
}
