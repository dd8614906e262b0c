/*
 * Click handler that flips one line's checked state. It computes the whole set of selected ids and
 * passes that set to replaceSelection.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import kotlinx.coroutines.CoroutineScope

internal class CartItemToggleAction(
    private val item: CartItemDto,
    private val items: MutableState<List<CartItemDto>>,
    private val scope: CoroutineScope,
    private val mutationBusy: MutableState<Boolean>,
    private val revision: MutableState<String>,
    private val context: Context,
    private val loadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val itemId = item.id ?: return
        // The new state is the opposite of item.checked, with null read as unchecked, so that line
        // becomes checked. The other lines' states are read from items.value at click time.
        replaceSelection(
            scope = scope,
            mutationBusy = mutationBusy,
            revision = revision,
            context = context,
            items = items,
            loadError = loadError,
            selectedIds = selectedIdsAfterToggle(items.value, itemId, !(item.checked ?: false))
        )
    }
}
