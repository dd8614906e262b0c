/*
 * Picks the submit button's label from the submitting flag: a progress text while true, the
 * confirm text otherwise.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 售后详情 · 提交按钮内文案。
 */
@Composable
internal fun RowScope.AftersaleSubmitLabel(submitting: Boolean) {
    Text(if (submitting) "提交中…" else "确认提交")
}
