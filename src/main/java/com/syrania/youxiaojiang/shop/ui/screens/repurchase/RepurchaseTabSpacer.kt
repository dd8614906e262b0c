/*
 * Supplies lazy list item content for the repurchase tab that only adds a fixed 20 dp vertical
 * gap. The item scope argument is ignored.
 */
package com.syrania.youxiaojiang.shop.ui.screens.repurchase

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private object RepurchaseTabSpacer {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        it: LazyItemScope,
    ) {
        Spacer(Modifier.height(20.dp))
    }
}
