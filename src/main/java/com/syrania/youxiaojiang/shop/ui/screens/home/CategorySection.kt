/*
 * Returns a lazy-list item lambda that shows one category state, checked in order: loading, error
 * with a retry button, empty message, else the category grid.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.CategoryDto

internal fun CategorySection(
    categoriesLoading: MutableState<Boolean>,
    categoriesError: MutableState<Boolean>,
    categoriesRetry: MutableIntState,
    categories: MutableState<List<CategoryDto>>,
    nav: NavController,
): @Composable LazyItemScope.() -> Unit = {
    when {
        // Loading is checked first, so it hides an error flag that is also set.
        categoriesLoading.value -> HomeSectionState(message = "品类加载中")
        categoriesError.value -> HomeSectionState(
            message = "品类加载失败",
            actionText = "重试",
            onAction = remember {
                // With no keys, remember keeps the first retry action and its counter.
                CategoryRetryAction(
                    categoriesRetry = categoriesRetry
                )
            }
        )
        // A non-empty list falls through to the grid, whose click action is built fresh on each
        // recomposition.
        categories.value.isEmpty() -> HomeSectionState(message = "暂无可选品类")
        else -> CategoryGrid(
            categories = categories.value,
            onCategoryClick = CategoryClickAction(
                nav = nav
            )
        )
    }
}
