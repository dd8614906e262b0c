/*
 * Function object that pops the navigation controller's back stack once per call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

internal class PopBackAction(private val nav: NavController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
