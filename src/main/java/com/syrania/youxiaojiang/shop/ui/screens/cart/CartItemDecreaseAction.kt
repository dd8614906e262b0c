/*
 * Click handler that lowers one cart line's quantity by one. It passes the request to mutateCart
 * along with the shared busy flag, item list, revision and error states.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import kotlinx.coroutines.CoroutineScope

internal class CartItemDecreaseAction(
    private val item: CartItemDto,
    private val scope: CoroutineScope,
    private val mutationBusy: MutableState<Boolean>,
    private val context: Context,
    private val items: MutableState<List<CartItemDto>>,
    private val revision: MutableState<String>,
    private val loadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A null qty counts as 1, so a line at quantity 1 or with no quantity stops here. A line
        // at quantity 3 goes on and requests 2.
        if ((item.qty ?: 1) <= 1) return
        val itemId = item.id ?: return
        mutateCart(
            scope = scope,
            mutationBusy = mutationBusy,
            context = context,
            items = items,
            revision = revision,
            loadError = loadError
        ) { decreaseCartItemQuantity(itemId, item) }
    }
}
