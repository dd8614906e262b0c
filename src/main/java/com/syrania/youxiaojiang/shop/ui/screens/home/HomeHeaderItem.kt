/*
 * Wraps HomeHeader(nav) as a lazy-list item lambda, passing the navigation controller straight
 * through.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal fun HomeHeaderItem(
    nav: NavController,
): @Composable LazyItemScope.() -> Unit = {
    HomeHeader(nav)
}
