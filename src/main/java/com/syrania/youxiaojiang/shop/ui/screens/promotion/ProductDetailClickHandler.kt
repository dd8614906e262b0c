/*
 * Click callback that, on each call, navigates to the product detail route built from the
 * product's id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.VipDayProduct
import com.syrania.youxiaojiang.shop.ui.Routes

internal class ProductDetailClickHandler(
    private val nav: NavController,
    private val vp: VipDayProduct,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.productDetail(vipDayProductId(vp)))
    }
}
