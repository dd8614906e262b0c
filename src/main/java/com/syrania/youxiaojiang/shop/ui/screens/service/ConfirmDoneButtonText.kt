/*
 * Chooses the confirm-acceptance button label from acceptingCod, using the cash-received wording
 * for cash on delivery, and draws it in the theme's primary colour.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * 确认验收按钮的文字：货到付款时提示同时确认已付现金。
 */
@Composable
internal fun RowScope.ConfirmDoneButtonText(acceptingCod: Boolean) {
    Text(if (acceptingCod) "确认已付现金并验收" else "确认验收", color = YxjColor.primary)
}
