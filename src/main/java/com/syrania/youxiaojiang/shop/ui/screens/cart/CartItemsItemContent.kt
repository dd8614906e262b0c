package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import kotlinx.coroutines.CoroutineScope

// Row content for the cart's lazy list: one CartItemCard per cart entry.
@Composable
internal fun LazyItemScope.CartItemsItemContent(
    items: List<CartItemDto>,
    mutationBusyState: MutableState<Boolean>,
    itemsState: MutableState<List<CartItemDto>>,
    scope: CoroutineScope,
    revisionState: MutableState<String>,
    context: Context,
    loadErrorState: MutableState<String?>,
    index: Int,
) {
    // The index must come from the same list passed as items, or this lookup throws. The item read
    // here is the one every action below captures.
    val item = items[index]
    // Controls are enabled only while mutationBusyState is false, so the card ignores input while
    // a change is in flight. The toggle action takes its arguments in a different order from the
    // other three.
    CartItemCard(
        item = item,
        mutationEnabled = !mutationBusyState.value,
        onToggle = CartItemToggleAction(
            item,
            itemsState,
            scope,
            mutationBusyState,
            revisionState,
            context,
            loadErrorState,
        ),
        onIncrement =
            CartItemIncreaseAction(
                item,
                scope,
                mutationBusyState,
                context,
                itemsState,
                revisionState,
                loadErrorState,
            ),
        onDecrement =
            CartItemDecreaseAction(
                item,
                scope,
                mutationBusyState,
                context,
                itemsState,
                revisionState,
                loadErrorState,
            ),
        onRemove =
            CartItemRemoveAction(
                item,
                scope,
                mutationBusyState,
                context,
                itemsState,
                revisionState,
                loadErrorState,
            ),
    )
}
