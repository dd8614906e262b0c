/*
 * Builds a no-argument callback that, when invoked, passes the shared group-buy detail state
 * holders to closeDetail and then navigates to the order-detail route for the fixed readyOrderId.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import com.syrania.youxiaojiang.shop.ui.Routes

/** 关闭详情，随即用就绪 orderId 直开订单详情。 */
internal class CloseDetailAndOpenOrder(
    private val nav: NavController,
    private val readyOrderId: Long,
    private val detailRequestGeneration: MutableIntState,
    private val detailFor: MutableState<Long?>,
    private val detail: MutableState<GroupBuyDetail?>,
    private val detailError: MutableState<String?>,
    private val detailLoading: MutableState<Boolean>,
    private val addressLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(
    ) {
        closeDetail(detailRequestGeneration, detailFor, detail, detailError, detailLoading, addressLoading)
        // Navigation runs only after closeDetail has been applied to the shared state, never
        // before.
        nav.navigate(Routes.orderDetail(readyOrderId))
    }
}
