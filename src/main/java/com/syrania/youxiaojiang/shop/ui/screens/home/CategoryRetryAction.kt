/*
 * Callback that raises the shared category retry counter by one on each call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.runtime.MutableIntState

internal class CategoryRetryAction(
    private val categoriesRetry: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        categoriesRetry.intValue++
    }
}
