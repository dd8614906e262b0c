/*
 * Packages navigation to one order's detail screen as a no-argument callback.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.ui.Routes

/** 点击订单卡片打开详情。 */
internal class OpenOrderDetailAction(
    private val nav: NavController,
    private val order: OrderDto
) : () -> Unit {
    override fun invoke() {
        // A null id navigates with 0L instead.
        nav.navigate(Routes.orderDetail(order.id ?: 0L))
    }
}
