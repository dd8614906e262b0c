/*
 * Supplies a lazy list item body that picks the order at the given index and passes it to
 * ServiceOrderCard.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

/** Renders one order card; tapping it opens the order's detail screen. */
internal class ServiceOrderItemContent(
    private val items: List<ServiceOrderDto>,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // A missing id falls back to 0 in the route, e.g. service_detail/0.
        ServiceOrderCard(dto, { navController.navigate("service_detail/${dto.id ?: 0L}") })
    }
}
