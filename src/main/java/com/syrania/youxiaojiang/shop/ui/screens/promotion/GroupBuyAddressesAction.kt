/*
 * Navigates to the addresses route after first running closeDetail over the detail request
 * generation counter and the detail, error and loading states, packaged as a no-argument function
 * so it can serve directly as a click handler.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

internal class GroupBuyAddressesAction(
    private val nav: NavController,
    private val detailRequestGenerationState: MutableIntState,
    private val detailForState: MutableState<Long?>,
    private val detailState: MutableState<GroupBuyDetail?>,
    private val detailErrorState: MutableState<String?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val addressLoadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeDetail(
            detailRequestGenerationState,
            detailForState,
            detailState,
            detailErrorState,
            detailLoadingState,
            addressLoadingState,
        )
        // closeDetail is called before navigate, so whatever it does to the detail states has
        // happened before the addresses destination is pushed.
        nav.navigate("addresses")
    }
}
