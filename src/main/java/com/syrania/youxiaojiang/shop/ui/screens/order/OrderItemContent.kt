/*
 * Renders one row of the order list: it looks up the order by index, draws an OrderCard with a
 * detail-click handler and an action handler, then a 10 dp spacer. All shared state (in-flight
 * ids, after-sale selection, loading and failure flags, the order list and the request version)
 * comes from the caller and is handed unchanged to each OrderActionHandler, so every row writes to
 * the same state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import kotlinx.coroutines.CoroutineScope

internal class OrderItemContent(
    private val items: List<OrderDto>,
    private val actionOrderIds: SnapshotStateList<Long>,
    private val nav: NavController,
    private val scope: CoroutineScope,
    private val afterSaleOrderState: MutableState<OrderDto?>,
    private val context: Context,
    private val requestVersion: OrderListRequestVersion,
    private val loadingState: MutableState<Boolean>,
    private val loadFailedState: MutableState<Boolean>,
    private val ordersState: MutableState<List<OrderDto>>,
) {
    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val order = items[index]
        val actionOrderId = order.id
        // Orders with a null id never show as in progress.
        OrderCard(
            order = order,
            actionInProgress = actionOrderId != null && actionOrderId in actionOrderIds,
            onClick = OpenOrderDetailAction(nav, order),
            onAction = OrderActionHandler(
                nav = nav,
                order = order,
                actionOrderIds = actionOrderIds,
                scope = scope,
                afterSaleOrderState = afterSaleOrderState,
                context = context,
                requestVersion = requestVersion,
                loadingState = loadingState,
                loadFailedState = loadFailedState,
                ordersState = ordersState,
            ),
        )
        // The spacer follows every card, the last one included.
        Spacer(Modifier.height(10.dp))
    }
}
