package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import kotlinx.coroutines.CoroutineScope

/**
 * LazyColumn builder for the invoice-header list content.
 */
class InvoiceHeaderListContent(
    private val loadError: MutableState<String?>,
    private val retryKey: MutableState<Int>,
    private val headers: MutableState<List<InvoiceHeader>>,
    private val nav: NavController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: Context,
    private val loading: MutableState<Boolean>,
    private val deleteFor: MutableState<InvoiceHeader?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {
        // The retry row appears only while an error is set; the header items below still render
        // whatever list was last loaded.
        if (loadError.value != null) {
            lazyListScope.item {
                retryButton(retryKey)
            }
        }
        lazyListScope.items(headers.value) { header ->
            val onOpen = openHeader(nav, header)
            val onAction = onHeaderAction(header, scope, ctx, loading, loadError, headers)
            // Keyed on the header, so the delete callback stays the same instance across
            // recompositions until that item's header changes.
            val onDelete = remember(header) { onDeleteRequest(header, deleteFor) }
            HeaderCard(header = header, onOpen = onOpen, onAction = onAction, onDelete = onDelete)
            Spacer(Modifier.height(8.dp))
        }
        // Always the last item, so it still shows when the list is empty.
        lazyListScope.item {
            addHeaderButton()
        }
    }
}
