package com.syrania.youxiaojiang.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared instance of the label lambda, reused by every caller.
 */
internal object AppUpdateHostLabels {

    // TextButton content with the "later" label.
    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }
}
