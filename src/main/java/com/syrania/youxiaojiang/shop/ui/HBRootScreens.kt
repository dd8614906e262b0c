package com.syrania.youxiaojiang.shop.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.ui.screens.address.AddressEditScreen
import com.syrania.youxiaojiang.shop.ui.screens.address.AddressListScreen
import com.syrania.youxiaojiang.shop.ui.screens.aftersale.AftersaleApplyScreen
import com.syrania.youxiaojiang.shop.ui.screens.aftersale.AftersaleListScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.InvoiceHeaderEditScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.InvoiceHeaderListScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.InvoiceManageScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.MonthlyBillingScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.QuoteScreen
import com.syrania.youxiaojiang.shop.ui.screens.billing.SubscriptionScreen
import com.syrania.youxiaojiang.shop.ui.screens.cart.CartTabScreen
import com.syrania.youxiaojiang.shop.ui.screens.checkout.CheckoutScreen
import com.syrania.youxiaojiang.shop.ui.screens.checkout.PaySuccessScreen
import com.syrania.youxiaojiang.shop.ui.screens.cs.AiChatScreen
import com.syrania.youxiaojiang.shop.ui.screens.cs.CustomerServiceScreen
import com.syrania.youxiaojiang.shop.ui.screens.login.LoginScreen
import com.syrania.youxiaojiang.shop.ui.screens.main.MainScreen
import com.syrania.youxiaojiang.shop.ui.screens.message.MessageCenterScreen
import com.syrania.youxiaojiang.shop.ui.screens.order.OrderDetailScreen
import com.syrania.youxiaojiang.shop.ui.screens.order.OrderListScreen
import com.syrania.youxiaojiang.shop.ui.screens.product.ProductDetailScreen
import com.syrania.youxiaojiang.shop.ui.screens.product.SearchScreen
import com.syrania.youxiaojiang.shop.ui.screens.promotion.AiCsScreen
import com.syrania.youxiaojiang.shop.ui.screens.promotion.GroupBuyScreen
import com.syrania.youxiaojiang.shop.ui.screens.promotion.MyGroupBuyScreen
import com.syrania.youxiaojiang.shop.ui.screens.promotion.ReferralScreen
import com.syrania.youxiaojiang.shop.ui.screens.promotion.VipDayScreen
import com.syrania.youxiaojiang.shop.ui.screens.service.BucketRecycleScreen
import com.syrania.youxiaojiang.shop.ui.screens.service.ServiceCreateScreen
import com.syrania.youxiaojiang.shop.ui.screens.service.ServiceDetailScreen
import com.syrania.youxiaojiang.shop.ui.screens.service.ServiceHomeScreen
import com.syrania.youxiaojiang.shop.ui.screens.service.ServiceOrdersScreen
import com.syrania.youxiaojiang.shop.ui.screens.settings.SettingsScreen
import com.syrania.youxiaojiang.shop.ui.screens.user.CouponScreen
import com.syrania.youxiaojiang.shop.ui.screens.user.MemberCenterScreen
import com.syrania.youxiaojiang.shop.ui.screens.user.ProfileEditScreen

// The screens of HBRoot's routes. NavHost hands each destination its own back-stack entry as the
// LocalViewModelStoreOwner, so a route's arguments are read from that entry (the controller's
// current entry may already be the next screen during a transition).

/** The route argument [name] of the calling destination; a blank value reads as null. */
@Composable
private fun routeArg(name: String): String? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString(name)?.ifBlank { null }

@Composable
private fun routeId(name: String): Long = routeArg(name)?.toLongOrNull() ?: 0L

@Composable
fun loginScreen(nav: NavController) = LoginScreen(onLoggedIn = {
    nav.navigate(Routes.MAIN) { popUpTo(Routes.LOGIN) { inclusive = true } }
})

@Composable
fun mainScreen(nav: NavController, onLogout: () -> Unit) = MainScreen(nav, onLogout)

@Composable
fun productScreen(nav: NavController) = ProductDetailScreen(routeId("id"), nav)

@Composable
fun searchScreen(nav: NavController) = SearchScreen(nav)

@Composable
fun checkoutScreen(nav: NavController) = CheckoutScreen(nav)

@Composable
fun paySuccessScreen(nav: NavController) = PaySuccessScreen(routeId("orderId"), nav)

@Composable
fun ordersScreen(nav: NavController) = OrderListScreen(routeArg("status").orEmpty(), nav)

@Composable
fun orderScreen(nav: NavController) = OrderDetailScreen(routeId("id"), nav)

@Composable
fun addressesScreen(nav: NavController) = AddressListScreen(nav)

@Composable
fun addressEditScreen(nav: NavController) = AddressEditScreen(routeArg("id")?.toLongOrNull(), nav)

@Composable
fun aftersalesScreen(nav: NavController) = AftersaleListScreen(nav)

@Composable
fun aftersaleApplyScreen(nav: NavController) = AftersaleApplyScreen(routeId("orderItemId"), nav)

@Composable
fun profileEditScreen(nav: NavController) = ProfileEditScreen(nav)

@Composable
fun memberScreen(nav: NavController) = MemberCenterScreen(nav)

@Composable
fun couponsScreen(nav: NavController) = CouponScreen(nav)

@Composable
fun settingsScreen(nav: NavController) = SettingsScreen(nav)

@Composable
fun csScreen(nav: NavController) = CustomerServiceScreen(nav)

@Composable
fun aiChatScreen(nav: NavController) = AiChatScreen(nav)

@Composable
fun messageCenterScreen(nav: NavController) = MessageCenterScreen(nav)

@Composable
fun cartScreen(nav: NavController) = CartTabScreen(nav, showBack = true)

@Composable
fun serviceScreen(nav: NavController) = ServiceHomeScreen(nav)

@Composable
fun serviceCreateScreen(nav: NavController) = ServiceCreateScreen(routeArg("categoryId")?.toLongOrNull(), nav)

@Composable
fun serviceOrdersScreen(nav: NavController) = ServiceOrdersScreen(nav)

@Composable
fun bucketRecycleScreen(nav: NavController) = BucketRecycleScreen(nav)

@Composable
fun serviceDetailScreen(nav: NavController) = ServiceDetailScreen(routeId("id"), nav)

@Composable
fun monthlyBillingScreen(nav: NavController) = MonthlyBillingScreen(nav)

@Composable
fun invoiceManageScreen(nav: NavController) = InvoiceManageScreen(nav)

@Composable
fun invoiceHeaderListScreen(nav: NavController) = InvoiceHeaderListScreen(nav)

@Composable
fun invoiceHeaderEditScreen(nav: NavController) = InvoiceHeaderEditScreen(nav, routeArg("id")?.toLongOrNull())

@Composable
fun quoteScreen(nav: NavController) = QuoteScreen(nav)

@Composable
fun subscriptionScreen(nav: NavController) = SubscriptionScreen(nav)

@Composable
fun groupbuyScreen(nav: NavController) = GroupBuyScreen(nav)

@Composable
fun myGroupbuyScreen(nav: NavController) = MyGroupBuyScreen(nav)

@Composable
fun referralScreen(nav: NavController) = ReferralScreen(nav)

@Composable
fun vipDayScreen(nav: NavController) = VipDayScreen(nav)

@Composable
fun aiCsScreen(nav: NavController) = AiCsScreen(nav)
