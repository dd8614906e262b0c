package com.syrania.youxiaojiang.shop.testing

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.syrania.youxiaojiang.shop.ui.theme.YxjShopTheme

/**
 * Shows screens in one NavHost, the way the app's root joins them: [start] is the first route,
 * [graph] registers the routes a test visits. Returns the NavController for route assertions.
 */
fun ComposeContentTestRule.showScreens(
    start: String,
    graph: NavGraphBuilder.(NavHostController) -> Unit,
): NavHostController {
    lateinit var nav: NavHostController
    setContent {
        YxjShopTheme {
            nav = rememberNavController()
            NavHost(nav, startDestination = start) { graph(nav) }
        }
    }
    waitForIdle()
    return nav
}
