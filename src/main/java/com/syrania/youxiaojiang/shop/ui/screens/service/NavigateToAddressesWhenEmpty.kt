/*
 * Navigates to the same "addresses" route as NavigateToAddresses whenever it is called.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.NavController

/** 与 NavigateToAddresses 同目标：跳转到地址管理页。 */
internal class NavigateToAddressesWhenEmpty(private val nav: NavController) : () -> Unit {
    override fun invoke() { nav.navigate("addresses") }
}
