package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrania.youxiaojiang.shop.data.model.BannerDto

internal class BannerSection(
    private val bannersLoading: MutableState<Boolean>,
    private val bannersError: MutableState<Boolean>,
    private val bannersRetry: MutableIntState,
    private val banners: MutableState<List<BannerDto>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Branch order sets priority: loading hides an error, and the empty message shows only
        // when loading ended without error.
        when {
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
}
