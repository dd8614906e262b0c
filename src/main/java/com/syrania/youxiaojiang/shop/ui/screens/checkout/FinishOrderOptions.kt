package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.navigation.NavOptionsBuilder

/** Pops the back stack to the main route, keeping it, when an order is finished. */
internal object FinishOrderOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        // inclusive = false pops destinations above main but keeps main on the stack.
        builder.popUpTo("main") { inclusive = false }
    }
}
