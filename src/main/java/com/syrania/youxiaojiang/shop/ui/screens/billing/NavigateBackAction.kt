/*
 * A no-argument callback that pops the navigation back stack once per call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

private class NavigateBackAction(
    private val nav: NavController
) : Function0<Unit> {
    override fun invoke() {
        nav.popBackStack()
    }
}
