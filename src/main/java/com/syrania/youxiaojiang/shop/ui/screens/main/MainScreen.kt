/*
 * Hosts the six bottom tabs and swaps the body by the selected tab key. The key survives
 * recreation through rememberSaveable. Other screens switch tabs by writing "jumpTab" into this
 * back stack entry's SavedStateHandle; an effect applies that key and clears it. The cart and
 * unread badges are refreshed once on entry, and the cart count is drawn on the cart tab. The mine
 * tab is a local list of entries with a logout button.
 */
package com.syrania.youxiaojiang.shop.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.store.UnreadBadge
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjListItem
import com.syrania.youxiaojiang.shop.ui.components.YxjOutlineButton
import com.syrania.youxiaojiang.shop.ui.screens.cart.CartTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.category.CategoryTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.home.HomeTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.order.OrderTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.repurchase.RepurchaseTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.user.SalesRepCard
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * The tab keys must match the when branches in MainScreen. "mine" has no branch of its own and is
 * reached through else.
 */
private val tabs = listOf(
    TabItem("home", "首页", Icons.Filled.Home, Icons.Outlined.Home),
    TabItem("category", "分类", Icons.Filled.Category, Icons.Outlined.Category),
    TabItem("repurchase", "复购", Icons.Filled.Replay, Icons.Outlined.Replay),
    TabItem("cart", "购物车", Icons.Filled.ShoppingCart, Icons.Outlined.ShoppingCart),
    TabItem("order", "订单", Icons.Filled.ReceiptLong, Icons.Outlined.ReceiptLong),
    TabItem("mine", "我的", Icons.Filled.Person, Icons.Outlined.Person),
)

/**
 * 主页：底部标签。Tab screens ask for another tab by writing "jumpTab" into this entry's saved
 * state.
 */
@Composable
fun MainScreen(nav: NavController, onLogout: () -> Unit) {
    // Starts on "home". rememberSaveable keeps the choice across configuration changes and process
    // recreation.
    var currentKey by rememberSaveable { mutableStateOf("home") }
    val cartCount by CartBadge.count.collectAsState()
    // The cast assumes this screen is composed as a navigation destination, so the current
    // ViewModelStoreOwner is its NavBackStackEntry. Anywhere else it throws ClassCastException.
    val handle = (LocalViewModelStoreOwner.current as NavBackStackEntry).savedStateHandle
    // The flow starts at null when no tab has been requested.
    val jumpTab by handle.getStateFlow<String?>("jumpTab", null).collectAsState()
    LaunchedEffect(jumpTab) {
        // A requested key that matches no tab falls to the else branch, which shows MineTab.
        jumpTab?.let {
            currentKey = it
            // Clearing the handle lets the same tab be requested again later. A StateFlow does not
            // emit a value equal to its current one, so a second identical write would not rerun
            // this effect.
            handle["jumpTab"] = null
        }
    }
    // Runs once each time MainScreen enters composition, not on every tab switch.
    LaunchedEffect(Unit) {
        CartBadge.refresh()
        UnreadBadge.refresh()
    }
    Scaffold(
        containerColor = YxjColor.bgPage,
        bottomBar = {
            NavigationBar(containerColor = YxjColor.bgPaper) {
                tabs.forEach { tab ->
                    val selected = currentKey == tab.key
                    NavigationBarItem(
                        selected = selected,
                        onClick = { currentKey = tab.key },
                        icon = {
                            BadgedBox(badge = {
                                if (tab.key == "cart" && cartCount > 0) {
                                    // Shown only on the cart tab, and only when the count is above
                                    // zero. Counts above 99 are capped: 120 shows "99+", while 7
                                    // shows "7".
                                    Badge { Text(if (cartCount > 99) "99+" else "$cartCount") }
                                }
                            }) {
                                // The icon has no content description because the label below it
                                // names the tab.
                                Icon(if (selected) tab.selected else tab.unselected, contentDescription = null)
                            }
                        },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab is composed. Switching tabs disposes the previous one, so
            // state remembered inside it is not kept.
            when (currentKey) {
                "home" -> HomeTabScreen(nav)
                "category" -> CategoryTabScreen(nav)
                "repurchase" -> RepurchaseTabScreen(nav)
                "cart" -> CartTabScreen(nav)
                "order" -> OrderTabScreen(nav)
                else -> MineTab(nav, onLogout)
            }
        }
    }
}

/** 我的：账户与各项服务的入口，退出登录。 */
@Composable
private fun MineTab(nav: NavController, onLogout: () -> Unit) {
    // Each entry nests two pairs: (emoji to title) to route. Some routes come from Routes
    // constants, others are literal route strings.
    val entries = listOf(
        "👤" to "个人资料" to Routes.PROFILE_EDIT,
        "👑" to "会员中心" to Routes.MEMBER_CENTER,
        "🎫" to "我的优惠券" to Routes.COUPONS,
        "📍" to "收货地址" to Routes.ADDRESS_LIST,
        "🔧" to "售后服务" to Routes.AFTERSALE_LIST,
        "🛠️" to "上门服务" to Routes.SERVICE_HOME,
        "🛢️" to "油桶回收" to Routes.BUCKET_RECYCLE,
        "✉️" to "消息中心" to Routes.MESSAGE_CENTER,
        "🧾" to "月结账单" to "monthly_billing",
        "📄" to "发票管理" to "invoice_manage",
        "💬" to "询价报价" to "quote",
        "🔁" to "周期采购" to "subscription",
        "👥" to "拼团" to "groupbuy",
        "🎁" to "邀请有礼" to "referral",
        "⭐" to "会员日" to "vip_day",
        "🤖" to "智能客服" to "ai_cs",
        "💡" to "AI 助手" to Routes.AI_CHAT,
        "🎧" to "联系客服" to Routes.CS,
        "⚙️" to "设置" to Routes.SETTINGS,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(20.dp)) {
            // Shows the nickname, or the phone number if there is no nickname, or a fixed label if
            // neither is set.
            Text(
                TokenStore.nickname ?: TokenStore.phone ?: "油小将会员",
                color = YxjColor.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        SalesRepCard(nav)
        Column(Modifier.padding(top = 12.dp).background(YxjColor.bgPaper)) {
            // Destructures the outer pair. item.first is the emoji and item.second the title.
            entries.forEach { (item, route) ->
                YxjListItem(title = item.second, leadingIcon = item.first) { nav.navigate(route) }
            }
        }
        // Logout is left entirely to the caller's onLogout. This tab does nothing else on tap.
        YxjOutlineButton("退出登录", onLogout, Modifier.fillMaxWidth().padding(16.dp))
    }
}
