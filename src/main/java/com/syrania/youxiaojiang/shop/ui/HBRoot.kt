/*
 * Hosts the app's navigation graph and keeps it in step with the login session. A keyed effect
 * compares the session captured from TokenStore with the collected SessionExpiry state,
 * synchronizing first if they differ, then starts or ends the chat session base and sends a
 * logged-out user to the login screen. A second effect shows a toast for each expiry event. A
 * local logout helper, handed only to the main screen, runs completeCustomerLogout with storage,
 * chat and retry callbacks and then resynchronizes the session state.
 */
package com.syrania.youxiaojiang.shop.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syrania.youxiaojiang.shop.data.SessionExpiry
import com.syrania.youxiaojiang.shop.data.session.completeCustomerLogout
import com.syrania.youxiaojiang.shop.data.session.retryPendingCustomerLogoutsInBackground
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs

@Composable
fun HBRoot() {
    val nav = rememberNavController()
    // The start destination is read from TokenStore once, on first composition; later login
    // changes do not rebuild the graph and are handled by the redirect in the effect below.
    val start = remember { mutableStateOf(if (TokenStore.isLoggedIn()) "main" else "login") }
    val currentEntry by nav.currentBackStackEntryAsState()
    val session = SessionExpiry.session.collectAsState()
    // Remembered guard so a second logout tap is ignored while one is being processed.
    var logoutInFlight by remember { mutableStateOf(false) }

    // Restarts whenever the session generation, the logged-in flag or the visible route changes,
    // so landing on any non-login route while logged out still triggers the redirect.
    LaunchedEffect(session.value.generation, session.value.loggedIn, currentEntry?.destination?.route) {
        val currentSession = TokenStore.captureSession()
        if (currentSession != session.value) {
            // Store 中的会话与已收集的状态不一致时先同步，等状态更新后再处理。
            SessionExpiry.synchronize(currentSession)
            return@LaunchedEffect
        }

        if (session.value.loggedIn) {
            // Because the effect also reruns on every route change, this call is reached
            // repeatedly while the user stays logged in.
            ChatWs.startSessionBase()
        } else {
            // 未登录时结束聊天会话。
            ChatWs.endSessionBase()
            // 未登录且不在登录页时跳转到登录页。
            val route = currentEntry?.destination?.route
            // A null route means the graph has no current entry yet, so nothing is navigated. For
            // example, if the user is on "main" when loggedIn turns false, the app goes to
            // "login".
            if (route != null && route != "login") {
                nav.navigate("login") {
                    // popUpTo(0) with inclusive set empties the entire back stack, so Back cannot
                    // return to a screen that needs a session.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }
    val appContext = LocalContext.current
    // Keyed on Unit, so the collector lives as long as HBRoot stays composed and shows one toast
    // per emitted event.
    LaunchedEffect(Unit) {
        SessionExpiry.event.collect {
            Toast.makeText(appContext, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
        }
    }
    fun logout() {
        if (logoutInFlight) return
        // The snapshot is taken before anything is cleared, so the pending logout that gets
        // persisted refers to the session being ended. Without a bearer token there is nothing to
        // log out, and the call returns.
        val snapshot = TokenStore.captureRequestSession()
        if (snapshot.bearerToken == null) return
        logoutInFlight = true
        // The three callbacks persist the pending logout and clear the tokens, end the chat
        // session base, and start background retries of pending logouts.
        val result = completeCustomerLogout(
            { TokenStore.persistPendingLogoutAndClear(snapshot) },
            { ChatWs.endSessionBase() },
            { retryPendingCustomerLogoutsInBackground() }
        )
        // The flag is reset as soon as the call returns, so it only blocks logout calls made while
        // completeCustomerLogout is still running.
        logoutInFlight = false
        // 仅当前会话已登出时同步最新会话状态。
        if (result.currentSessionLoggedOut) {
            SessionExpiry.synchronize(TokenStore.captureSession())
        }
    }

    // Routes written as {arg} need that path segment. Routes written as ?arg={arg} take an
    // optional, nullable argument that defaults to null. For example, "orders" opens with status
    // null, and "orders?status=x" passes x.
    NavHost(navController = nav, startDestination = start.value) {
        composable("login") { loginScreen(nav) }
        // Only the main screen receives the logout callback.
        composable("main") { mainScreen(nav, onLogout = { logout() }) }
        composable(
            "product/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { productScreen(nav) }
        composable("search") { searchScreen(nav) }
        composable("checkout") { checkoutScreen(nav) }
        composable(
            "pay_success/{orderId}",
            arguments = listOf(navArgument("orderId") { type = NavType.StringType })
        ) { paySuccessScreen(nav) }
        composable(
            "orders?status={status}",
            arguments = listOf(navArgument("status") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            }),
        ) { ordersScreen(nav) }
        composable(
            "order/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { orderScreen(nav) }
        composable("addresses") { addressesScreen(nav) }
        composable(
            "address/edit?id={id}",
            arguments = listOf(navArgument("id") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            })
        ) { addressEditScreen(nav) }
        composable("aftersales") { aftersalesScreen(nav) }
        composable(
            "aftersale/apply/{orderItemId}",
            arguments = listOf(navArgument("orderItemId") { type = NavType.StringType })
        ) { aftersaleApplyScreen(nav) }
        composable("profile/edit") { profileEditScreen(nav) }
        composable("member") { memberScreen(nav) }
        composable("coupons") { couponsScreen(nav) }
        composable("settings") { settingsScreen(nav) }
        composable("cs") { csScreen(nav) }
        composable("ai_chat") { aiChatScreen(nav) }
        composable("message_center") { messageCenterScreen(nav) }
        composable("cart") { cartScreen(nav) }
        composable("service") { serviceScreen(nav) }
        composable(
            "service_create?categoryId={categoryId}",
            arguments = listOf(navArgument("categoryId") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            })
        ) { serviceCreateScreen(nav) }
        composable("service_orders") { serviceOrdersScreen(nav) }
        composable("bucket_recycle") { bucketRecycleScreen(nav) }
        composable(
            "service_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { serviceDetailScreen(nav) }
        composable("monthly_billing") { monthlyBillingScreen(nav) }
        composable("invoice_manage") { invoiceManageScreen(nav) }
        composable("invoice_header_list") { invoiceHeaderListScreen(nav) }
        // The id is optional here, following the same pattern as address/edit.
        composable("invoice_header_edit?id={id}", arguments = listOf(navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null })) { invoiceHeaderEditScreen(nav) }
        composable("quote") { quoteScreen(nav) }
        composable("subscription") { subscriptionScreen(nav) }
        composable("groupbuy") { groupbuyScreen(nav) }
        composable("my_groupbuy") { myGroupbuyScreen(nav) }
        composable("referral") { referralScreen(nav) }
        composable("vip_day") { vipDayScreen(nav) }
        composable("ai_cs") { aiCsScreen(nav) }
    }
}
