package com.syrania.youxiaojiang.shop.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * White label of the password visibility toggle button: "hide" while the
 * password is shown, "show" otherwise.
 */
@Composable
internal fun RowScope.PasswordVisibilityLabel(visible: Boolean) =
    Text(
        text = if (visible) "隐藏" else "显示",
        color = Color.White,
    )
