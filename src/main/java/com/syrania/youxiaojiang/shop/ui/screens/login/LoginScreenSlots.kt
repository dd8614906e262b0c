/*
 * Holds fixed white text labels as composable RowScope lambdas, usable wherever a RowScope content
 * slot is expected.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object LoginScreenSlots {
    /**
     * Kept as a val, so every caller shares one lambda instance rather than building a new one on
     * each recomposition.
     */
    internal val backToPasswordLoginLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de\u767b\u5f55", color = Color.White)
    }

    /**
     * Same pattern as the label above, with its text written as Unicode escapes.
     */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("\u5fd8\u8bb0\u5bc6\u7801\uff1f", color = Color.White)
    }
}
