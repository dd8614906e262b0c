/*
 * Exposes reloadOrders under another name with the same four parameters, passing the request
 * version and state holders through unchanged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.OrderDto

/**
 * 重新加载订单列表。
 */
internal suspend fun reloadOrdersOnRequest(
    requestVersion: OrderListRequestVersion,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    orders: MutableState<List<OrderDto>>
) {
    reloadOrders(requestVersion, loading, loadFailed, orders)
}
