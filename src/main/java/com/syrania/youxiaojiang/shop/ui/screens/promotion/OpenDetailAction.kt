/*
 * Click-style callback that, when invoked, launches a coroutine in the given scope to open the
 * detail for one fixed group buy. The state holders captured at construction are passed unchanged
 * to openDetail together with gb.id, and the action reads or writes none of them itself. Each
 * invocation launches a separate coroutine, so repeated invocations can overlap.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDetailAction(
    private val scope: CoroutineScope,
    private val gb: GroupBuy,
    private val detailRequestGeneration: MutableIntState,
    private val detailFor: MutableState<Long?>,
    private val detail: MutableState<GroupBuyDetail?>,
    private val detailError: MutableState<String?>,
    private val joinQty: MutableIntState,
    private val detailLoading: MutableState<Boolean>,
    private val addressLoading: MutableState<Boolean>,
    private val addressError: MutableState<String?>,
    private val addresses: MutableState<List<AddressDto>>,
    private val selectedAddressId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, the detail loads asynchronously, and the work is cancelled if
        // scope is cancelled.
        scope.launch {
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
                gb.id,
            )
        }
    }
}
