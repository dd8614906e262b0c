package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Adapts HomeHeader to the LazyItemScope lambda type so it can serve as a lazy list item.
 */
internal class HomeHeaderItem(
    private val nav: NavController,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        HomeHeader(nav)
    }
}
