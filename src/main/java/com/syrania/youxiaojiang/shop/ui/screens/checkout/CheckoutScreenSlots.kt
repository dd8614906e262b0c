/*
 * Holds fixed Compose text lambdas as single object-level values, so every use on the checkout
 * screen refers to the same lambda instance.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** Shared Compose slots used by CheckoutScreen. */
internal object CheckoutScreenSlots {
    /**
     * Hint text for the optional remark field, drawn in the theme's hint colour at 12sp.
     */
    val remarkPlaceholder: @Composable () -> Unit = {
        Text(
            text = "选填，例: 卸货时间、电话提醒",
            color = YxjColor.textHint,
            fontSize = 12.sp
        )
    }

    /**
     * The RowScope receiver means this can only be passed where row-scoped content is expected.
     */
    val couponPickerCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
            color = YxjColor.primary
        )
    }

    /**
     * Bold title text for the coupon picker.
     */
    val couponPickerTitle: @Composable () -> Unit = {
        Text(
            text = "选择优惠券",
            fontWeight = FontWeight.Bold
        )
    }
}
