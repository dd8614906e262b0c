/*
 * Shows one product's detail page, built from three independent loads keyed on the product id: the
 * product card, its tier prices and its reviews. Each load has its own loading flag, error flag
 * and retry counter. Only the product card gates the page: while it loads or after it fails, a
 * full-page state replaces everything. A failed tier or review load only swaps its own section for
 * a retry prompt. Spec choice, quantity and the busy flag are local remembered state; the bottom
 * button checks them with validCartAddRequest and then launches addToCart in the screen's
 * coroutine scope.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidProductCard
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.data.model.ProductSpecDto
import com.syrania.youxiaojiang.shop.data.model.TierPrice
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonPrimary
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonSecondary
import com.syrania.youxiaojiang.shop.ui.components.YxjChip
import com.syrania.youxiaojiang.shop.ui.components.YxjDivider
import com.syrania.youxiaojiang.shop.ui.components.YxjPriceText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import com.syrania.youxiaojiang.shop.util.Tracker
import kotlinx.coroutines.launch

/**
 * Upper quantity bound shared by the stepper, the spec click handler and validCartAddRequest; the
 * toast shown on a rejected add spells out the same limit as literal text, so both must change
 * together.
 */
const val CUSTOMER_MAX_ITEM_QUANTITY = 99

// A cart add needs a positive product id, a positive sku id and a quantity within 1..CUSTOMER_MAX_ITEM_QUANTITY.
fun validCartAddRequest(productId: Long?, skuId: Long?, quantity: Int): Boolean =
    productId != null && productId > 0L &&
        skuId != null && skuId > 0L &&
        quantity in 1..CUSTOMER_MAX_ITEM_QUANTITY

/**
 * The opt-ins cover the pager and FlowRow APIs used below.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun ProductDetailScreen(productId: Long, nav: NavController) {
    // Used only for the invalid-request toast and passed through to addToCart.
    val ctx = LocalContext.current
    // Scope tied to this composition, so an add-to-cart coroutine is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds, and is reset to null on failure so a failed retry never
    // shows stale data.
    var product by remember { mutableStateOf<ProductDto?>(null) }
    // Reset to the first spec after every successful load, or null when the product has no specs;
    // a null spec makes validCartAddRequest reject the add.
    var selectedSpec by remember { mutableStateOf<ProductSpecDto?>(null) }
    // Starts at 1; the stepper keeps it within 1..CUSTOMER_MAX_ITEM_QUANTITY.
    var qty by remember { mutableStateOf(1) }
    var tiers by remember { mutableStateOf<List<TierPrice>>(emptyList()) }
    // Raw review maps, each handed unchanged to ReviewItem.
    var reviews by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Starts true so the first frame shows the loading page instead of the error page that a null
    // product would otherwise trigger.
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // Starts true so the section shows its loading text rather than briefly reporting that there
    // are no tier prices.
    var tiersLoading by remember { mutableStateOf(true) }
    var tiersError by remember { mutableStateOf(false) }
    // Starts true for the same reason as tiersLoading, so the reviews section shows loading text
    // first.
    var reviewsLoading by remember { mutableStateOf(true) }
    var reviewsError by remember { mutableStateOf(false) }
    // While true, spec chips, the stepper and the add button are disabled. It is set before the
    // cart coroutine starts and cleared by addToCart through its addingState callback.
    var isAddingToCart by remember { mutableStateOf(false) }
    // Bumping one of these counters restarts the matching loading effect.
    var retryGeneration by remember { mutableIntStateOf(0) }
    var tiersRetryGeneration by remember { mutableIntStateOf(0) }
    var reviewsRetryGeneration by remember { mutableIntStateOf(0) }

    // A change to productId or retryGeneration cancels any running load and starts a new one. Any
    // exception from the call or from requireValidProductCard goes to onFailure.
    LaunchedEffect(productId, retryGeneration) {
        isLoading = true
        loadError = false
        runCatching { NetworkModule.shopApi.productDetail(productId).requireValidProductCard() }
            .onSuccess {
                product = it
                // Replaces any earlier spec choice with the first spec, or null when specs is null
                // or empty.
                selectedSpec = it.specs?.firstOrNull()
                // Logged only on success, so each successful load, including one after a retry,
                // records a view.
                Tracker.viewProduct(productId, it.title)
            }
            .onFailure {
                product = null
                loadError = true
            }
        // Cleared after either branch, so the page then moves to the content or the error state.
        isLoading = false
    }

    // Runs separately from the product load, so a tier failure never blocks the page and retrying
    // tiers does not reload the product.
    LaunchedEffect(productId, tiersRetryGeneration) {
        tiersLoading = true
        tiersError = false
        runCatching { NetworkModule.yxjP1Api.tierPrice(productId) }
            .onSuccess { tiers = it }
            .onFailure {
                // Cleared on failure so the section never renders old tiers next to its error
                // prompt.
                tiers = emptyList()
                tiersError = true
            }
        tiersLoading = false
    }

    // Independent of the other loads in the same way as the tier effect, with its own retry
    // counter.
    LaunchedEffect(productId, reviewsRetryGeneration) {
        reviewsLoading = true
        reviewsError = false
        runCatching { NetworkModule.orderApi.productReviews(productId) }
            .onSuccess { reviews = it }
            .onFailure {
                reviews = emptyList()
                reviewsError = true
            }
        reviewsLoading = false
    }

    // The early return skips everything below, including rememberPagerState, until the load
    // finishes. The trailing lambda gives the state page a back action.
    if (isLoading) {
        ProductPageState("商品加载中") { nav.popBackStack() }
        return
    }

    // Copied into a local val so the null check smart-casts; the delegated product property cannot
    // be smart-cast.
    val currentProduct = product
    // A retry bumps retryGeneration, which restarts the product effect and brings back the loading
    // page.
    if (loadError || currentProduct == null) {
        ProductPageState(
            title = "商品加载失败",
            retryLabel = "重试",
            onRetry = { retryGeneration++ },
        ) { nav.popBackStack() }
        return
    }

    // When images is null or empty, the list falls back to the cover alone, or to an empty string,
    // so the list always has at least one entry. For example, images = null and cover = null gives
    // [""], a single page showing the placeholder text.
    val images = currentProduct.images.orEmpty().ifEmpty {
        listOf(currentProduct.cover.orEmpty())
    }
    // The page count is read through a lambda, so it follows the current images list on
    // recomposition.
    val pagerState = rememberPagerState(pageCount = { images.size.coerceAtLeast(1) })

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
    ) {
        // Scrolls underneath the back button and bottom bar, which the outer Box stacks on top of
        // it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Square gallery area, as tall as the screen is wide.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(YxjColor.bgPaperAlt)
            ) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    val url = images.getOrNull(page).orEmpty()
                    // Blank entries, such as the empty-string fallback, show the placeholder text
                    // instead of loading an image.
                    if (url.isNotBlank()) {
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("暂无图片", color = YxjColor.textHint, fontSize = 12.sp)
                        }
                    }
                }
                // The counter appears only when there is more than one image. currentPage is
                // zero-based, hence the +1: the second of three pages reads 2/3.
                if (images.size > 1) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(12.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(YxjColor.bgDark.copy(alpha = 0.5f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(
                            "${pagerState.currentPage + 1}/${images.size}",
                            color = Color.White,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.bgPaper)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Shows the selected spec's price, falling back to the product's price when no
                    // spec is selected or the spec has no price.
                    YxjPriceText(cents = selectedSpec?.price ?: currentProduct.price!!, size = true)
                    Spacer(Modifier.width(10.dp))
                    // The struck-through original price appears only when it is present and
                    // positive, formatted to two decimals; for example, 12.5 shows as ¥12.50.
                    currentProduct.originalPrice?.takeIf { it > 0.0 }?.let { original ->
                        Text(
                            text = "¥%.2f".format(original),
                            color = YxjColor.textHint,
                            fontSize = 12.sp,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = currentProduct.title.orEmpty(),
                    color = YxjColor.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                )
                // The spacer sits inside the check, so a blank subtitle leaves no extra gap.
                if (!currentProduct.subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(currentProduct.subtitle.orEmpty(), color = YxjColor.textHint, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Missing sales and stock counts display as 0.
                    Text("月销 ${currentProduct.sales ?: 0}", color = YxjColor.textHint, fontSize = 12.sp)
                    Spacer(Modifier.width(12.dp))
                    Text("库存 ${currentProduct.stock ?: 0}", color = YxjColor.textHint, fontSize = 12.sp)
                    if (!currentProduct.unit.isNullOrBlank()) {
                        Spacer(Modifier.width(12.dp))
                        Text("单位 ${currentProduct.unit}", color = YxjColor.textHint, fontSize = 12.sp)
                    }
                }
                // At most four tags are shown, in a single non-wrapping Row; the whole block,
                // including its spacer, is skipped when there are no tags.
                currentProduct.tags.orEmpty().takeIf { it.isNotEmpty() }?.let { tags ->
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        tags.take(4).forEach { tag ->
                            YxjChip(tag, YxjColor.primary)
                        }
                    }
                }
            }

            YxjDivider()
            // Loading takes precedence over error, and error over empty. The retry action bumps
            // tiersRetryGeneration, which restarts only the tier effect.
            when {
                tiersLoading -> DetailSectionState("阶梯价加载中")
                tiersError -> DetailSectionState(
                    message = "阶梯价加载失败",
                    actionLabel = "重试",
                    onAction = { tiersRetryGeneration++ },
                )
                tiers.isEmpty() -> DetailSectionState("当前商品暂无阶梯价")
                else -> TierPriceCard(tiers = tiers)
            }
            YxjDivider()

            // The spec picker and its trailing divider appear only when the product has at least
            // one spec.
            if (currentProduct.specs.orEmpty().isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(YxjColor.bgPaper)
                        .padding(16.dp),
                ) {
                    Text(
                        "规格",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = YxjColor.textPrimary,
                    )
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        currentProduct.specs.orEmpty().forEach { spec ->
                            val active = spec.id == selectedSpec?.id
                            // A chip is highlighted when its id matches the selected spec's id.
                            // Chips ignore taps while a cart add is in flight, so the sku cannot
                            // change mid-request.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(if (active) YxjColor.textPrimary else YxjColor.bgPaperAlt)
                                    .clickable(enabled = !isAddingToCart) {
                                        selectedSpec = spec
                                        // Re-applies the upper quantity bound whenever the spec
                                        // changes, keeping qty at most CUSTOMER_MAX_ITEM_QUANTITY.
                                        qty = qty.coerceAtMost(CUSTOMER_MAX_ITEM_QUANTITY)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                            ) {
                                Text(
                                    spec.name.orEmpty(),
                                    color = if (active) Color.White else YxjColor.textPrimary,
                                    fontSize = 13.sp,
                                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
                YxjDivider()
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.bgPaper)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "数量",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = YxjColor.textPrimary,
                )
                // The weighted spacer pushes the stepper to the row's right edge.
                Spacer(Modifier.weight(1f))
                // Decrease stops at 1 and increase stops at CUSTOMER_MAX_ITEM_QUANTITY; at 99, an
                // increase is ignored.
                QtyStepper(
                    qty = qty,
                    enabled = !isAddingToCart,
                    onDecrease = { if (qty > 1) qty-- },
                    onIncrease = { if (qty < CUSTOMER_MAX_ITEM_QUANTITY) qty++ },
                )
            }
            YxjDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.bgPaper)
                    .padding(16.dp),
            ) {
                Text(
                    "商品详情",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = YxjColor.textPrimary,
                )
                Spacer(Modifier.height(12.dp))
                // The fallback text appears only when description is null; an empty description
                // renders as empty text.
                Text(
                    text = currentProduct.description ?: "暂无详情说明",
                    color = YxjColor.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
            YxjDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.bgPaper)
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "用户评价",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = YxjColor.textPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The count appears only when reviews exist; while loading or after a failure
                    // the list is empty, so no count shows.
                    if (reviews.isNotEmpty()) {
                        Text("(${reviews.size})", color = YxjColor.textHint, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Follows the same loading, error, empty order as the tier section, in compact
                // form. The retry action restarts only the review effect.
                when {
                    reviewsLoading -> DetailSectionState("评价加载中", compact = true)
                    reviewsError -> DetailSectionState(
                        message = "评价加载失败",
                        actionLabel = "重试",
                        compact = true,
                        onAction = { reviewsRetryGeneration++ },
                    )
                    reviews.isEmpty() -> Text("暂无评价", color = YxjColor.textHint, fontSize = 13.sp)
                    else -> reviews.forEach { review ->
                        ReviewItem(review)
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }
            // Bottom padding keeps the last review from being hidden behind the overlaid bottom
            // bar.
            Spacer(Modifier.height(80.dp))
        }

        // Placed outside the scrolling column, so it stays at the top-left corner while the page
        // scrolls.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 12.dp, top = 24.dp)
                .size(34.dp)
                .clip(CircleShape)
                .background(YxjColor.bgDark.copy(alpha = 0.4f))
                .clickable { nav.popBackStack() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Goes to the message_center route.
            YxjButtonSecondary("联系业务员", { nav.navigate("message_center") }, Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // The click reads the product id and selected spec id at tap time, checks them with
            // qty through validCartAddRequest, and either shows a toast or starts the add. The
            // label and enabled state both follow isAddingToCart.
            YxjButtonPrimary(
                text = if (isAddingToCart) "加入中…" else "加入购物车",
                onClick = {
                    val productId = product?.id
                    val skuId = selectedSpec?.id
                    if (!validCartAddRequest(productId, skuId, qty)) {
                        // Shown for a missing spec, a missing product id or an out-of-range
                        // quantity; the same text covers all three cases.
                        Toast.makeText(ctx, "请选择有效规格，数量须为1到99件", Toast.LENGTH_SHORT).show()
                    } else {
                        // Set before launching, so the button, chips and stepper are disabled on
                        // the next recomposition while the request runs.
                        isAddingToCart = true
                        scope.launch {
                            // State is passed as lambdas, not values, so addToCart reads the
                            // current qty and product when it needs them and clears the busy flag
                            // through addingState.
                            addToCart(productId, skuId, ctx, qtyState = { qty }, productState = { product }, addingState = { isAddingToCart = it })
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !isAddingToCart,
            )
        }
    }
}
