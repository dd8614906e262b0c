/*
 * Renders the submit button's label in the theme's primary color, switching to a different text
 * while the submitting flag is true; reading the state here makes the label recompose when it
 * changes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
fun RowScope.SubmitButtonLabel(submitting: MutableState<Boolean>) {
    Text(
        text = if (submitting.value) "\u63d0\u4ea4\u4e2d..." else "\u63d0\u4ea4",
        color = YxjColor.primary
    )
}
