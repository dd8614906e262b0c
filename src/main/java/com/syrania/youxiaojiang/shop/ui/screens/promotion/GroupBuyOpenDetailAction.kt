/*
 * Starts loading a group-buy detail for the id in detailForState by launching openDetail in the
 * given coroutine scope. It forwards the generation counter, the detail, error and loading states,
 * the join quantity, and the address list, error and selection states, so openDetail can fill the
 * detail and its address data together. Nothing happens when no id is set.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupBuyOpenDetailAction(
    private val detailForState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val detailRequestGenerationState: MutableIntState,
    private val detailState: MutableState<GroupBuyDetail?>,
    private val detailErrorState: MutableState<String?>,
    private val joinQtyState: MutableIntState,
    private val detailLoadingState: MutableState<Boolean>,
    private val addressLoadingState: MutableState<Boolean>,
    private val addressErrorState: MutableState<String?>,
    private val addressesState: MutableState<List<AddressDto>>,
    private val selectedAddressIdState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // A null detailForState means no detail is targeted, so no coroutine is launched.
        val detailId = detailForState.value ?: return
        // The id is read before launch, so the coroutine works with the id current at the click
        // even if detailForState later changes.
        scope.launch {
            openDetail(
                detailRequestGenerationState,
                detailForState,
                detailState,
                detailErrorState,
                joinQtyState,
                detailLoadingState,
                addressLoadingState,
                addressErrorState,
                addressesState,
                selectedAddressIdState,
                detailId,
            )
        }
    }
}
