/*
 * Returns a lazy-list item lambda that shows one banner state, checked in order: loading, error
 * with a retry button, empty message, else the carousel.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrania.youxiaojiang.shop.data.model.BannerDto

internal fun BannerSection(
    bannersLoading: MutableState<Boolean>,
    bannersError: MutableState<Boolean>,
    bannersRetry: MutableIntState,
    banners: MutableState<List<BannerDto>>,
): @Composable LazyItemScope.() -> Unit = {
    when {
        // Loading is checked first, so it hides an error flag that is also set.
        bannersLoading.value -> HomeSectionState(message = "活动内容加载中")
        bannersError.value -> HomeSectionState(
            message = "活动内容加载失败",
            actionText = "重试",
            onAction = remember {
                BannerRetryAction(
                    bannersRetry = bannersRetry
                )
            }
        )
        banners.value.isEmpty() -> HomeSectionState(message = "暂无活动内容")
        else -> BannerCarousel(banners = banners.value)
    }
}
