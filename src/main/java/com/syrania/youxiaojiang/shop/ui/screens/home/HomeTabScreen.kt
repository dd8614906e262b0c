/*
 * Builds the home tab as one lazy list: a header, a banner carousel, quick entries, a service
 * entry, a promo pair, a category grid and a hot-products section. Banners, categories and hot
 * products load on their own. Each has four pieces of state: a loading flag, an error flag, a
 * retry counter and the data. Each load runs in a LaunchedEffect keyed by its retry counter, so
 * raising the counter starts a new fetch. Banner and category state go to their section item
 * factories as MutableState holders. The product section is built inline from the same kind of
 * state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidProductCards
import com.syrania.youxiaojiang.shop.data.model.BannerDto
import com.syrania.youxiaojiang.shop.data.model.CategoryDto
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.data.store.UnreadBadge
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjBadge
import com.syrania.youxiaojiang.shop.ui.screens.category.CategoryProductCard
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 首页 Tab：头部、活动轮播、快捷入口、服务入口、促销、甄选品类、热销甄品 */
@Composable
fun HomeTabScreen(nav: NavController) {
    // Loading starts true, so the first frame shows the loading state before the effect has run.
    // The banner and category values are kept as MutableState objects rather than delegated vars
    // because they are handed whole to BannerSection and CategorySection, which then see later
    // changes.
    val bannersLoading = remember { mutableStateOf(true) }
    val bannersError = remember { mutableStateOf(false) }
    // The counter's value is the key of the banner effect below. Any change to it cancels a fetch
    // still in progress and runs the fetch again.
    val bannersRetry = remember { mutableIntStateOf(0) }
    val banners = remember { mutableStateOf<List<BannerDto>>(emptyList()) }
    val categoriesLoading = remember { mutableStateOf(true) }
    val categoriesError = remember { mutableStateOf(false) }
    val categoriesRetry = remember { mutableIntStateOf(0) }
    val categories = remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    // Product state uses property delegation because it is read and written only inside this
    // function, including productsRetry++ in the retry action.
    var productsLoading by remember { mutableStateOf(true) }
    var productsError by remember { mutableStateOf(false) }
    var productsRetry by remember { mutableIntStateOf(0) }
    var products by remember { mutableStateOf<List<ProductDto>>(emptyList()) }

    // Runs once on first composition and again on every retry. Loading is set and the error flag
    // cleared before the call, so a retry shows the loading state instead of the old error.
    LaunchedEffect(bannersRetry.intValue) {
        bannersLoading.value = true
        bannersError.value = false
        // Any exception goes to onFailure, which drops the previously loaded banners instead of
        // keeping them.
        runCatching { NetworkModule.shopApi.banners() }
            .onSuccess { banners.value = it }
            .onFailure {
                banners.value = emptyList()
                bannersError.value = true
            }
        // Cleared after both outcomes, so loading never stays set once the call has returned or
        // thrown.
        bannersLoading.value = false
    }

    // Works like the banner effect, with the category list and its own retry counter.
    LaunchedEffect(categoriesRetry.intValue) {
        categoriesLoading.value = true
        categoriesError.value = false
        runCatching { NetworkModule.shopApi.categories() }
            .onSuccess { categories.value = it }
            .onFailure {
                categories.value = emptyList()
                categoriesError.value = true
            }
        categoriesLoading.value = false
    }

    LaunchedEffect(productsRetry) {
        productsLoading = true
        productsError = false
        // The result of requireValidProductCards, not the raw response, is what gets stored.
        // Anything it throws takes the same failure branch as a network error.
        runCatching { requireValidProductCards(NetworkModule.shopApi.hotProducts()) }
            .onSuccess { products = it }
            .onFailure {
                products = emptyList()
                productsError = true
            }
        productsLoading = false
    }

    // Items are added in a fixed order. Only the hot-products part branches on state.
    LazyColumn(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        item(content = HomeHeaderItem(nav))
        item(content = BannerSection(bannersLoading, bannersError, bannersRetry, banners))
        item(content = QuickGridItem(nav))
        item(content = ServiceEntryItem(nav))
        item(content = PromoPairItem(nav))
        item(content = categoriesTitleItem)
        item(content = CategorySection(categoriesLoading, categoriesError, categoriesRetry, categories, nav))
        item(content = hotProductsTitleItem)
        // The order of the branches matters. Loading comes first, so a retry hides the old error.
        // Error comes before empty because a failure also empties the list; with those two
        // swapped, a failed load would show 暂无在售商品 instead of the retry action.
        when {
            productsLoading -> item(content = productsLoadingItem)
            // Tapping retry raises productsRetry, which changes the key of the product effect and
            // refetches.
            productsError -> item { HomeSectionState("商品加载失败", "重试") { productsRetry++ } }
            products.isEmpty() -> item(content = productsEmptyItem)
            else -> items(products.chunked(2)) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Products go two per row (chunked(2)). For example, 5 products give rows of
                    // 2, 2 and 1. Each card gets weight 1f.
                    row.forEach { p -> Box(Modifier.weight(1f)) { CategoryProductCard(p, nav) } }
                    // On a one-card row, a spacer of equal weight keeps the card at half width
                    // instead of stretching it across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        // Added as the last item after every product branch.
        item(content = bottomSpacerItem)
    }
}

/** 顶部：搜索入口 + 消息铃铛（未读角标） */
@Composable
internal fun HomeHeader(nav: NavController) {
    // Recomposes the header whenever UnreadBadge.count emits.
    val unread = UnreadBadge.count.collectAsState()
    // Keyed on Unit, so it refreshes each time the header enters composition. As a lazy item, the
    // header can leave and re-enter composition when scrolled.
    LaunchedEffect(Unit) { UnreadBadge.refresh() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The search box is a clickable row, not a text field. A tap only navigates to
        // Routes.SEARCH.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .clickable { nav.navigate(Routes.SEARCH) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, because the hint text beside the icon already says what the
            // row is for.
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = YxjColor.textHint)
            Spacer(Modifier.width(6.dp))
            Text("搜索油品 / 燃料 / 调料", fontSize = 12.sp, color = YxjColor.textHint)
        }
        Spacer(Modifier.width(12.dp))
        // The circle clip comes before clickable, so the touch ripple is round. A tap opens the
        // message center.
        Box(modifier = Modifier.clip(CircleShape).clickable { nav.navigate(Routes.MESSAGE_CENTER) }.padding(4.dp)) {
            // The badge is drawn only when the unread count is above zero.
            BadgedBox(
                badge = {
                    if (unread.value > 0) Badge(containerColor = Color.White, content = HomeHeaderBadgeText(unread))
                },
                content = messageBellIcon,
            )
        }
    }
}

/** 活动轮播 */
@Composable
internal fun BannerCarousel(banners: List<BannerDto>) {
    // The page count is read through a lambda from banners.size. With an empty list the pager has
    // zero pages and draws only its background.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .height(140.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(YxjColor.bgPaperWarm),
    ) { page ->
        val banner = banners[page]
        // A null or blank image falls back to the title centered on the warm background. A null
        // title then shows as empty text.
        if (!banner.image.isNullOrBlank()) {
            AsyncImage(
                model = banner.image,
                contentDescription = banner.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(banner.title.orEmpty(), color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// "category" 不是路由，而是分类 Tab，经 CategoryNavAction 交给主页面切换。
private val homeQuicks = listOf(
    HomeQuick("🗂️", "全部分类", "category"),
    HomeQuick("🧾", "月结账单", "monthly_billing"),
    HomeQuick("📝", "询价单", "quote"),
    HomeQuick("🔁", "周期购", "subscription"),
    HomeQuick("🛢️", "空桶回收", Routes.BUCKET_RECYCLE),
    HomeQuick("🎫", "优惠券", Routes.COUPONS),
    HomeQuick("🎁", "推荐有礼", "referral", hot = true),
    HomeQuick("🤖", "智能客服", "ai_cs"),
)

/** 快捷入口宫格，每行 4 个 */
@Composable
internal fun QuickGrid(nav: NavController) {
    // Remembered per NavController, so the action is rebuilt only when the controller changes.
    val toCategory = remember(nav) { CategoryNavAction(nav) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(YxjColor.bgPaper)
            .padding(vertical = 8.dp),
    ) {
        // Four per row, so the eight entries in homeQuicks fill two full rows. There is no filler
        // spacer here, unlike CategoryGrid.
        homeQuicks.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // A dest of "category" goes through toCategory to switch tabs. Every other dest is
                // passed straight to nav.navigate as a route string.
                row.forEach { q ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { if (q.dest == "category") toCategory() else nav.navigate(q.dest) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(q.emoji, fontSize = 24.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(q.label, fontSize = 12.sp, color = YxjColor.textPrimary)
                        // In homeQuicks, hot is set only on 推荐有礼, so only that cell gets the 热门
                        // badge.
                        if (q.hot) {
                            Spacer(Modifier.height(2.dp))
                            YxjBadge("热门")
                        }
                    }
                }
            }
        }
    }
}

/** 上门服务入口 */
@Composable
internal fun ServiceEntryBanner(nav: NavController) {
    // clickable sits after clip and background and before the inner padding, so the whole padded
    // card is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.horizontalGradient(listOf(YxjColor.primaryDark, YxjColor.primary)))
            .clickable { nav.navigate(Routes.SERVICE_HOME) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔧", fontSize = 26.sp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("上门服务", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("安装 · 维修 · 安检，师傅上门", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
        Text("立即预约 ›", color = Color.White, fontSize = 12.sp)
    }
}

/** 促销双卡：拼团、会员日 */
@Composable
internal fun PromoPair(nav: NavController) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each pair holds a title, a subtitle and a route string. The route goes straight to
        // nav.navigate.
        listOf(
            Triple("👥 拼团购", "多人成团 更优惠", "groupbuy"),
            Triple("👑 会员日", "会员专享 限时领券", "vip_day"),
        ).forEach { (title, sub, dest) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(YxjColor.bgPaperWarm)
                    .clickable { nav.navigate(dest) }
                    .padding(14.dp),
            ) {
                Text(title, color = YxjColor.primaryDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(sub, color = YxjColor.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** 国潮风分区标题 */
@Composable
internal fun GuochaoSectionTitle(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short rounded bar in the primary color is the accent before the title text.
        Box(Modifier.size(width = 4.dp, height = 16.dp).clip(RoundedCornerShape(2.dp)).background(YxjColor.primary))
        Spacer(Modifier.width(8.dp))
        Text(title, color = YxjColor.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** 品类宫格，每行 4 个 */
@Composable
internal fun CategoryGrid(categories: List<CategoryDto>, onCategoryClick: (CategoryDto) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(YxjColor.bgPaper)
            .padding(vertical = 8.dp),
    ) {
        // Cells are split four to a row, with the same weight each.
        categories.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { c ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onCategoryClick(c) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier.size(44.dp).clip(CircleShape).background(YxjColor.bgPaperWarm),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A null or blank icon URL shows an emoji in the circle instead of an
                            // image.
                            if (!c.icon.isNullOrBlank()) {
                                AsyncImage(model = c.icon, contentDescription = null, modifier = Modifier.fillMaxSize())
                            } else {
                                Text("🛢️", fontSize = 20.sp)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Names are kept to one line, so long names do not make one cell taller
                        // than its neighbours.
                        Text(c.name.orEmpty(), fontSize = 12.sp, color = YxjColor.textPrimary, maxLines = 1)
                    }
                }
                // Fills a short last row with empty weighted cells so each real cell stays a
                // quarter wide. For example, 6 categories give a second row of 2 cells plus 2
                // spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 分区占位：加载中 / 失败（可重试）/ 空 */
@Composable
internal fun HomeSectionState(
    message: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = YxjColor.textHint, fontSize = 12.sp)
        // The action appears only when both the text and the callback are given. The loading and
        // empty items pass neither, so they show the message alone.
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = actionText,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = YxjColor.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
