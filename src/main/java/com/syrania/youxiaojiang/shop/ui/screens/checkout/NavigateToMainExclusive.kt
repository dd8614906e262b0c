/*
 * Configures navigation to pop the back stack back to the "main" route while keeping main itself.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.NavOptionsBuilder

internal object NavigateToMainExclusive : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(
        builder: NavOptionsBuilder
    ) {
        builder.popUpTo(route = "main", popUpToBuilder = PopUpToNotInclusive)
    }
}
