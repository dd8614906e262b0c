/*
 * Navigates to the detail route built from the product's id when invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.ui.Routes

internal class OpenProductDetail(
    val nav: NavController,
    val product: ProductDto
) : Function0<Unit> {
    override fun invoke() {
        // A null id throws here, before any navigation happens.
        val id = product.id!!
        nav.navigate(route = Routes.productDetail(id))
    }
}
