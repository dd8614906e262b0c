/*
 * Marks a pop-up-to operation as not inclusive, so the target destination stays on the stack.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.PopUpToBuilder

internal object PopUpToNotInclusive : Function1<PopUpToBuilder, Unit> {
    override fun invoke(
        builder: PopUpToBuilder
    ) {
        builder.inclusive = false
    }
}
