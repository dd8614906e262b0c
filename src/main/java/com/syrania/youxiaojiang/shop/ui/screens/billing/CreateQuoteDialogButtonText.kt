/*
 * Shows the submit button's label, switching to an in-progress label while the shared submitting
 * flag is true, in the primary theme color.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateQuoteDialogButtonText(
    submitting: androidx.compose.runtime.MutableState<Boolean>
) {
    androidx.compose.material3.Text(if (submitting.value) "提交中..." else "提交", color = com.syrania.youxiaojiang.shop.ui.theme.YxjColor.primary)
}
