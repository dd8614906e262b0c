/*
 * Bumps the shared category retry key by one each time it is invoked, as a no-argument callback.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState

/** 递增分类重试键。 */
internal class CategoryRetryIncrement(private val categoryRetryKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        categoryRetryKey.intValue = categoryRetryKey.intValue + 1
    }
}
