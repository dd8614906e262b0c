/*
 * Turns a join-button press into a join request: it checks which group-buy detail is open and
 * which address is selected, then launches joinGroupBuy in the supplied coroutine scope. Every
 * state the join may touch is passed along, covering the detail, its loading and error flags, the
 * address list and selection, the generation counter, the join quantity and the group-buy list
 * with its own loading and error state. The checks run synchronously on the click, while the
 * request itself runs in the coroutine.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupBuyJoinClick(
    private val detail: GroupBuyDetail,
    private val scope: CoroutineScope,
    private val detailForState: MutableState<Long?>,
    private val selectedAddressIdState: MutableState<Long?>,
    private val ctx: Context,
    private val nav: NavController,
    private val joiningState: MutableState<Boolean>,
    private val joinQtyState: MutableIntState,
    private val detailRequestGenerationState: MutableIntState,
    private val detailState: MutableState<GroupBuyDetail?>,
    private val detailErrorState: MutableState<String?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val addressLoadingState: MutableState<Boolean>,
    private val addressErrorState: MutableState<String?>,
    private val addressesState: MutableState<List<AddressDto>>,
    private val loadingState: MutableState<Boolean>,
    private val loadErrState: MutableState<String?>,
    private val listState: MutableState<List<GroupBuy>>,
) : () -> Unit {
    override fun invoke() {
        // The open detail id and the id of the group buy this button was built for both go to
        // confirmedGroupBuyDetailId; a null result ends the click with no request and no visible
        // feedback.
        val detailId = confirmedGroupBuyDetailId(detailForState.value, detail.groupBuy.id) ?: return
        // With no address selected, the click does nothing.
        val addressId = selectedAddressIdState.value ?: return
        // Both ids are captured before launch, so later changes to detailForState or the address
        // selection do not alter this request.
        scope.launch {
            joinGroupBuy(
                detail,
                detailId,
                addressId,
                ctx,
                nav,
                joiningState,
                joinQtyState,
                detailRequestGenerationState,
                detailForState,
                detailState,
                detailErrorState,
                detailLoadingState,
                addressLoadingState,
                addressErrorState,
                addressesState,
                selectedAddressIdState,
                loadingState,
                loadErrState,
                listState,
            )
        }
    }
}
