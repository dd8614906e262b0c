/*
 * Inside a lazy list item, draws a stale-data banner followed by 8 dp of spacing; each retry
 * increments a shared counter that other code can observe.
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

internal class SubscriptionStaleBannerItem(private val retryKey: MutableState<Int>) {
    @Composable
    fun LazyItemScope.Content() {
        BillingStaleDataBanner(
            message = "刷新失败，当前显示上次周期计划",
            onRetry = remember { { retryKey.value += 1 } },
        )
        Spacer(Modifier.height(8.dp))
    }
}
