/*
 * Click handler that raises one cart line's quantity by one through mutateCart. It shares the same
 * busy flag, item list, revision and error states as the other cart actions.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import kotlinx.coroutines.CoroutineScope

internal class CartItemIncreaseAction(
    private val item: CartItemDto,
    private val scope: CoroutineScope,
    private val mutationBusy: MutableState<Boolean>,
    private val context: Context,
    private val items: MutableState<List<CartItemDto>>,
    private val revision: MutableState<String>,
    private val loadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A line without an id is skipped, since the update request is keyed by that id.
        val itemId = item.id ?: return
        mutateCart(
            scope = scope,
            mutationBusy = mutationBusy,
            context = context,
            items = items,
            revision = revision,
            loadError = loadError
        ) { increaseCartItemQuantity(itemId, item) }
    }
}
