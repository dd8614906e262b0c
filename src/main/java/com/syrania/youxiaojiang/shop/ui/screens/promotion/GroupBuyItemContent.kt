/*
 * Renders one row of a lazy list of group buys. It takes the entry at the given index, draws it as
 * a GroupBuyCard whose open action is an OpenDetailAction bound to that entry, and adds a 10dp
 * spacer below. Apart from the tick, the state holders are not read here. They are only handed on
 * to OpenDetailAction, so every card opens its detail against the same shared state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

import kotlinx.coroutines.CoroutineScope

/**
 * GroupBuyScreen 拼团列表的条目内容：渲染拼团卡片（点击打开详情），卡片下方留 10dp 间距。
 */
class GroupBuyItemContent(
    private val items: List<GroupBuy>,
    private val nowTick: MutableIntState,
    private val coroutineScope: CoroutineScope,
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
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range value throws IndexOutOfBoundsException
        // rather than rendering an empty row.
        val gb = items[index]
        GroupBuyCard(
            buy = gb,
            now = nowTick.intValue,
            onOpen = OpenDetailAction(
                scope = coroutineScope,
                gb = gb,
                detailRequestGeneration = detailRequestGeneration,
                detailFor = detailFor,
                detail = detail,
                detailError = detailError,
                joinQty = joinQty,
                detailLoading = detailLoading,
                addressLoading = addressLoading,
                addressError = addressError,
                addresses = addresses,
                selectedAddressId = selectedAddressId,
            ),
        )
        Spacer(Modifier.height(10.dp))
    }
}
