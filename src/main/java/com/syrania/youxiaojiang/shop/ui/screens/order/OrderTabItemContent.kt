/*
 * Renders one row of the order tab's lazy list: it takes the order at the given index, draws its
 * card followed by a 10dp gap, and routes the card's actions. After-sale stores the order in the
 * shared afterSaleOrder state, detail and track navigate to the order detail route, and every
 * other action runs in a coroutine through orderActionJob. That job also receives the shared
 * loading, failure, order list and request-version state. actionOrderIds is shared between the
 * card's in-progress flag and the guard that stops duplicate actions.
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
import com.syrania.youxiaojiang.shop.ui.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderTabItemContent(
    val items: List<OrderDto>,
    val actionOrderIds: SnapshotStateList<Long>,
    val nav: NavController,
    val scope: CoroutineScope,
    val afterSaleOrder: MutableState<OrderDto?>,
    val ctx: Context,
    val requestVersion: OrderListRequestVersion,
    val loading: MutableState<Boolean>,
    val loadFailed: MutableState<Boolean>,
    val orders: MutableState<List<OrderDto>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val dto = items[index]
        val orderId = dto.id
        OrderTabCard(
            dto = dto,
            actionInProgress = orderId != null && actionOrderIds.contains(orderId),
            onClick = OpenOrderDetailAction(nav, dto),
            onAction = { action ->
                when (action) {
                    "aftersale" -> {
                        afterSaleOrder.value = dto
                    }
                    "detail", "track" -> nav.navigate(Routes.orderDetail(dto.id ?: 0L))
                    else -> {
                        // 防重复提交：在启动协程前同步记录进行中的订单 id。
                        val orderId = dto.id ?: 0L
                        // A null id becomes 0 and is rejected here, along with negative ids. If
                        // order 42 is tapped twice, the second tap finds 42 already in the list
                        // and returns.
                        if (orderId <= 0L || orderId in actionOrderIds) {
                            return@OrderTabCard
                        }
                        actionOrderIds.add(orderId)
                        scope.launch {
                            orderActionJob(
                                action,
                                orderId,
                                ctx,
                                actionOrderIds,
                                requestVersion,
                                loading,
                                loadFailed,
                                orders,
                            )
                        }
                    }
                }
            },
        )
        // The gap follows every card, including the last one.
        Spacer(modifier = Modifier.height(10.dp))
    }
}
