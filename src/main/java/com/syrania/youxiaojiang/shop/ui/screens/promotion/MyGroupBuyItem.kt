/*
 * Renders one lazy-list entry: the group buy at index, drawn as a card, then a 10 dp gap.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy
import com.syrania.youxiaojiang.shop.ui.Routes

@Composable
internal fun LazyItemScope.MyGroupBuyItem(
    items: List<MyGroupBuy>,
    nav: NavController,
    index: Int,
) {
    val g = items[index]
    // The card's callback navigates to the route that Routes.orderDetail builds from its argument.
    MyGroupBuyCard(g) { nav.navigate(Routes.orderDetail(it)) }
    Spacer(Modifier.height(10.dp))
}
