/*
 * Draws the set-password confirm button's text from pwdSavingState.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 确定按钮文案(随 pwdSaving 切换)。 */
internal class SetPasswordButtonLabel(
    private val pwdSavingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading the flag in composition makes the label recompose when SetPasswordAction changes
        // it; true shows the saving text.
        Text(
            text = if (readPwdSaving(pwdSavingState)) "保存中…" else "确定",
        )
    }
}
