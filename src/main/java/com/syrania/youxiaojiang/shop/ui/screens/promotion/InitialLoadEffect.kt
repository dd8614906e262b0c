package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

/**
 * Loads the list, then opens the detail only when openDetailId holds an id. The two steps run
 * in sequence, never at the same time.
 */
internal suspend fun initialLoadEffect(
    openDetailId: Long?,
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<GroupBuy>>,
    detailRequestGeneration: MutableIntState,
    detailFor: MutableState<Long?>,
    detail: MutableState<GroupBuyDetail?>,
    detailError: MutableState<String?>,
    joinQty: MutableIntState,
    detailLoading: MutableState<Boolean>,
    addressLoading: MutableState<Boolean>,
    addressError: MutableState<String?>,
    addresses: MutableState<List<AddressDto>>,
    selectedAddressId: MutableState<Long?>,
) {
    // This suspend call returns before openDetail starts, so the list load comes first.
    reload(loading, loadErr, list)
    // When openDetailId is null, only the list is loaded.
    openDetailId?.let {
        openDetail(
            detailRequestGeneration,
            detailFor,
            detail,
            detailError,
            joinQty,
            detailLoading,
            addressLoading,
            addressError,
            addresses,
            selectedAddressId,
            it,
        )
    }
}
