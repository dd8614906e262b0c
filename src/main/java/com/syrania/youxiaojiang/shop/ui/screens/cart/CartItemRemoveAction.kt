/*
 * Click handler that deletes one cart line through mutateCart. It hands over the shared cart
 * states and a notice text for mutateCart to use.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import kotlinx.coroutines.CoroutineScope

internal class CartItemRemoveAction(
    private val item: CartItemDto,
    private val scope: CoroutineScope,
    private val mutationBusy: MutableState<Boolean>,
    private val context: Context,
    private val items: MutableState<List<CartItemDto>>,
    private val revision: MutableState<String>,
    private val loadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Without an id there is nothing to name in the removal request, so the click does
        // nothing.
        val itemId = item.id ?: return
        mutateCart(
            scope = scope,
            mutationBusy = mutationBusy,
            context = context,
            items = items,
            revision = revision,
            loadError = loadError,
            noticeMessage = "已删除"
        ) { removeCartItem(itemId) }
    }
}
