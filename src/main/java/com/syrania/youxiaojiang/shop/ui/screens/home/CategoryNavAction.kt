/*
 * No-argument callback storing jumpTab = category on the current back-stack entry; nothing happens
 * when none is current.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.navigation.NavController

internal class CategoryNavAction(
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        nav.currentBackStackEntry
            ?.savedStateHandle
            ?.set("jumpTab", "category")
    }
}
