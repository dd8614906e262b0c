/*
 * Renders the settings screen by passing the navigation controller straight to SettingsImpl,
 * adding nothing of its own.
 */
package com.syrania.youxiaojiang.shop.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.ui.screens.user.SettingsImpl

@Composable
fun SettingsScreen(nav: NavController) {
    SettingsImpl(nav)
}
