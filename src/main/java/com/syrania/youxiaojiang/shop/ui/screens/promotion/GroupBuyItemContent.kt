package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Each call renders one list entry: the GroupBuy at index, a card that opens its detail when
     * tapped, then a 10dp gap.
     */
    override fun invoke(itemsScope: LazyItemScope, index: Int, c: Composer, changed: Int) {
        sourceInformation(c, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When changed carries no state for itemsScope (bits 0xe), the Composer is asked: 4 marks
        // it changed, 2 unchanged.
        if ((changed and 0xe) == 0) dirty = dirty or (if (c.changed(itemsScope)) 4 else 2)
        // Same for index in bits 0x70: 32 marks it changed, 16 unchanged.
        if ((changed and 0x70) == 0) dirty = dirty or (if (c.changed(index)) 32 else 16)
        // The body is skipped only when the masked dirty bits equal 146 and the Composer is
        // skipping; any change forces a full render.
        if ((dirty and 0x2db) != 146 || !c.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // Index comes from the lazy list, so items must be the list it was sized from, or this
            // throws.
            val gb = items[index]
            // Must pair with endReplaceableGroup below; both sit inside the non-skipped branch.
            c.startReplaceableGroup(-1262842830)
            // Reading nowTick here makes each card recompose on every tick, so countdowns stay
            // current.
            GroupBuyCard(
                buy = gb,
                now = nowTick.intValue,
                onOpen = GroupBuyDetailOpener(
                    coroutineScope = coroutineScope,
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
                c = c, i = 8,
            )
            Spacer(Modifier.height(10.dp), c, 6)
            c.endReplaceableGroup()
            // Ends the trace only when one is in progress, matching the guarded start.
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }
}
