/*
 * Category click handler that writes jumpTab = category into the current back-stack entry's saved
 * state; the tapped category is not read.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.CategoryDto

internal class CategoryClickAction(
    private val nav: NavController,
) : (CategoryDto) -> Unit {
    override fun invoke(it: CategoryDto) {
        nav.currentBackStackEntry
            ?.savedStateHandle
            ?.set("jumpTab", "category")
    }
}
