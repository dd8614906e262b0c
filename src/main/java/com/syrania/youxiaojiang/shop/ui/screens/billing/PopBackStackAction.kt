/*
 * Wraps a NavController so invoking it pops one back-stack entry.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

/** 返回上一页。 */
internal class PopBackStackAction(private val nav: NavController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
