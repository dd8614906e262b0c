/*
 * Function object that extracts the id from a GroupBuy, passable wherever a (GroupBuy) -> Long is
 * expected.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.GroupBuy

internal object GroupBuyIdSelector : (GroupBuy) -> Long {
    override fun invoke(gb: GroupBuy): Long = gb.id
}
