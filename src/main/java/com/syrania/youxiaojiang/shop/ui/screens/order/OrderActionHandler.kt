/*
 * Dispatches a named action for one order: detail and track navigate, aftersale sets the
 * after-sale state, and any other action launches orderActionJob in the given scope.
 * actionOrderIds works as a shared in-flight set that stops a second launch for the same order,
 * and it is passed on to orderActionJob together with the list's loading, failure and order
 * states.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderActionHandler(
    private val nav: NavController,
    private val order: OrderDto,
    private val actionOrderIds: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val afterSaleOrderState: MutableState<OrderDto?>,
    private val context: Context,
    private val requestVersion: OrderListRequestVersion,
    private val loadingState: MutableState<Boolean>,
    private val loadFailedState: MutableState<Boolean>,
    private val ordersState: MutableState<List<OrderDto>>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        when (action) {
            "detail", "track" -> nav.navigate(Routes.orderDetail(order.id ?: 0L))
            "aftersale" -> afterSaleOrderState.value = order
            else -> {
                // A null or non-positive id drops the action silently, so id 0 does nothing.
                val actionOrderId = order.id?.takeIf { it > 0L } ?: return
                // A repeated action for an id already in the set is ignored, e.g. a second tap on
                // order 42 while 42 is still listed.
                if (actionOrderId in actionOrderIds) return
                // The id is added before launching, so the card's actionInProgress flag turns on
                // at once.
                actionOrderIds += actionOrderId
                scope.launch {
                    orderActionJob(
                        action = action,
                        orderId = actionOrderId,
                        ctx = context,
                        actionOrderIds = actionOrderIds,
                        requestVersion = requestVersion,
                        loading = loadingState,
                        loadFailed = loadFailedState,
                        orders = ordersState,
                    )
                }
            }
        }
    }
}
