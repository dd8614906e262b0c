/*
 * Builds navigation options that pop the back stack up to id 0, inclusive, and launch single-top.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.navigation.NavOptionsBuilder

private object ReturnToLoginNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(0) { inclusive = true }
        builder.launchSingleTop = true
    }
}
