/*
 * Callback that navigates the given controller to the "aftersales" route each time it is invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.navigation.NavController

internal class AftersaleNavigateAction(
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("aftersales")
    }
}
