/*
 * Handles a tap on an after-sale card by storing that record's id in the shared selection state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto

/**
 * 售后卡片点击：写入选中态。
 */
internal class AftersaleCardSelectAction(
    private val record: CustomerAfterSaleDto,
    private val selectedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = record.id
    }
}
