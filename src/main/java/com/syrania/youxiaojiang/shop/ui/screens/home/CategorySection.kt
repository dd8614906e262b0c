package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.CategoryDto

internal class CategorySection(
    private val categoriesLoading: MutableState<Boolean>,
    private val categoriesError: MutableState<Boolean>,
    private val categoriesRetry: MutableIntState,
    private val categories: MutableState<List<CategoryDto>>,
    private val nav: NavController,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Loading outranks error, and error outranks empty; the grid shows only after loading ends
        // with no error and a non-empty list.
        when {
            categoriesLoading.value -> HomeSectionState(message = "品类加载中")
            categoriesError.value -> HomeSectionState(
                message = "品类加载失败",
                actionText = "重试",
                onAction = remember {
                    CategoryRetryAction(
                        categoriesRetry = categoriesRetry
                    )
                }
            )
            categories.value.isEmpty() -> HomeSectionState(message = "暂无可选品类")
            else -> CategoryGrid(
                categories = categories.value,
                onCategoryClick = CategoryClickAction(
                    nav = nav
                )
            )
        }
    }
}
