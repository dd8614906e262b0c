/*
 * Click handler that navigates to the service_orders route each time it is invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.NavController

internal class ServiceHomeOrdersAction(
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("service_orders")
    }
}
