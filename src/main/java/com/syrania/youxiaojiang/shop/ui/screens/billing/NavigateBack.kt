/*
 * Callback that pops the top back stack entry, ignoring whether anything was popped.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

internal class NavigateBack(private val nav: NavController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
