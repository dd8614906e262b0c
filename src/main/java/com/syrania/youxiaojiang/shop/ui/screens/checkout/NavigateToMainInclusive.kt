/*
 * Configures navigation to pop the back stack back to and including the "main" route.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.NavOptionsBuilder

internal object NavigateToMainInclusive : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(
        builder: NavOptionsBuilder
    ) {
        builder.popUpTo(route = "main", popUpToBuilder = PopUpToInclusive)
    }
}
