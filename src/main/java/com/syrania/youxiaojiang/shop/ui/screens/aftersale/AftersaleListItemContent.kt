/*
 * Draws one after-sale list row: the record at the given index as a card whose tap selects it,
 * then a 10dp gap.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto

/** 售后列表项内容：售后卡片加 10dp 间距。 */
@Composable
fun LazyItemScope.AftersaleListItemContent(
    index: Int,
    items: List<CustomerAfterSaleDto>,
    selectedId: MutableState<Long?>,
) {
    // The index must be within items, or the list lookup throws.
    val record = items[index]
    AftersaleCard(record, AftersaleCardSelectAction(record, selectedId))
    Spacer(Modifier.height(10.dp))
}
