/*
 * Marks a pop-up-to operation as inclusive, so the target destination is popped as well.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : Function1<PopUpToBuilder, Unit> {
    override fun invoke(
        builder: PopUpToBuilder
    ) {
        builder.inclusive = true
    }
}
