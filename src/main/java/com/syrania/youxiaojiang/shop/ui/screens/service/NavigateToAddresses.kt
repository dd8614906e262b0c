/*
 * Navigates to the "addresses" route each time this callback is invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.NavController

/** 跳转到地址管理页。 */
internal class NavigateToAddresses(private val nav: NavController) : () -> Unit {
    override fun invoke() { nav.navigate("addresses") }
}
