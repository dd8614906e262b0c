/*
 * Configures a popUpTo so that the target destination itself stays on the back stack.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.PopUpToBuilder

internal object PopUpToNotInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) { popUpTo.inclusive = false }
}
