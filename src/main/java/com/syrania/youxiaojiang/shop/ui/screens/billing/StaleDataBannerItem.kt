/*
 * Renders the stale-data banner as a lazy list item with an 8dp gap below it; its retry action
 * increments the shared retry counter.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class StaleDataBannerItem(private val retryKey: MutableState<Int>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember keeps one retry lambda across recompositions; each tap bumps the counter, which
        // changes state for any code reading it.
        BillingStaleDataBanner(message = "刷新失败，当前显示上次抬头", onRetry = remember { { retryKey.value++ } })
        Spacer(Modifier.height(8.dp))
    }
}
