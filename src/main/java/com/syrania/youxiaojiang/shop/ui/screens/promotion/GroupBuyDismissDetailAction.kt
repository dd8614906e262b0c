/*
 * Handles a request to dismiss the group-buy detail: while a join submission is in progress the
 * request is ignored, otherwise it hands the generation counter and detail, error and loading
 * states to closeDetail.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

internal class GroupBuyDismissDetailAction(
    private val joiningState: MutableState<Boolean>,
    private val detailRequestGenerationState: MutableIntState,
    private val detailForState: MutableState<Long?>,
    private val detailState: MutableState<GroupBuyDetail?>,
    private val detailErrorState: MutableState<String?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val addressLoadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The joining flag is read at the moment of dismissal, so a dismiss during submission is
        // dropped, not deferred, and must be repeated once joining becomes false.
        if (!joiningState.value) {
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
}
