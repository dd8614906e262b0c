/*
 * Navigates to the detail route of the captured order when invoked. An order with a null id
 * navigates with 0 instead.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.Routes

private class OrderDetailNavAction(
    private val nav: NavController,
    private val order: OrderDto
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.orderDetail(order.id ?: 0L))
    }
}
