/*
 * Closes the group-buy detail with no condition by forwarding the generation counter and the
 * detail, error and loading states to closeDetail, as a () -> Unit usable wherever a plain
 * callback is expected.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

internal class GroupBuyCloseDetailAction(
    private val detailRequestGenerationState: MutableIntState,
    private val detailForState: MutableState<Long?>,
    private val detailState: MutableState<GroupBuyDetail?>,
    private val detailErrorState: MutableState<String?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val addressLoadingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Unlike the dismiss action, there is no joining check here, so this runs even while a join is
     * being submitted.
     */
    override fun invoke() {
        closeDetail(
            detailRequestGenerationState,
            detailForState,
            detailState,
            detailErrorState,
            detailLoadingState,
            addressLoadingState,
        )
    }
}
