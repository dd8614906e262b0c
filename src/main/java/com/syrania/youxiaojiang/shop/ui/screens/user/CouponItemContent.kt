/*
 * Draws one coupon row of a lazy list by index: the item's map goes to CouponCard, followed by a
 * 10dp spacer before the next row.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

public class CouponItemContent(
  private val items: List<Map<String, Any?>>,
) {
  @Composable
  public operator fun LazyItemScope.invoke(index: Int) {
    val c = items[index]
    CouponCard(c)
    Spacer(Modifier.height(10.dp))
  }
}
