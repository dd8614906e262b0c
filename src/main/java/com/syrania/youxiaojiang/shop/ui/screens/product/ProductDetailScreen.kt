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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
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
import com.syrania.youxiaojiang.shop.ui.configText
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
        runCatching { requireValidProductCard(NetworkModule.shopApi.productDetail(productId)) }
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
            message = "商品加载失败",
            actionText = "重试",
            onAction = { retryGeneration++ },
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
                    YxjPriceText(price = selectedSpec?.price ?: currentProduct.price!!, big = true)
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
                    actionText = "重试",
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
                    onDec = { if (qty > 1) qty-- },
                    onInc = { if (qty < CUSTOMER_MAX_ITEM_QUANTITY) qty++ },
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
                        actionText = "重试",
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

/*
 * Draws a full-width, centered placeholder block for a product detail section: a small
 * hint-colored message, optionally followed by a tappable action label.
 */
/**
 * The message is always shown; compact cuts the vertical padding from 20dp to 8dp for tight
 * layouts.
 */
@Composable
private fun DetailSectionState(
    message: String,
    actionText: String? = null,
    compact: Boolean = false,
    onAction: (() -> Unit)? = null,
) {
    // Background comes before padding, so the paper color fills the padded area too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(YxjColor.bgPaper)
            .padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = YxjColor.textHint,
            fontSize = 12.sp,
        )
        // The action link is shown only when both its label and handler are given
        if (actionText != null && onAction != null) {
            // The 6dp gap exists only alongside the link, so a message-only block keeps no
            // trailing space.
            Spacer(Modifier.height(6.dp))
            // Clipping before clickable keeps the press ripple inside the 14dp rounded corners,
            // and padding after clickable makes the padded area part of the tap target.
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

/*
 * Draws a stateless quantity selector for the product detail screen. The caller owns the quantity,
 * receives a callback for each tap, and passes the new value back in. The buttons bound taps to
 * the range 1 to 99 by turning off their click handling at the limits.
 */
// Quantity stepper: a row with a decrement button, the current quantity, and an increment button.
@Composable
private fun QtyStepper(qty: Int, enabled: Boolean, onDec: () -> Unit, onInc: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Decrement accepts taps only when enabled is true and qty is above 1. At qty 1 the tap is
        // ignored, so onDec never fires there.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(YxjColor.bgPaperAlt)
                .clickable(enabled = enabled && qty > 1, onClick = onDec),
            contentAlignment = Alignment.Center,
        ) { Text("\u2212", color = YxjColor.textPrimary, fontSize = 18.sp) }
        // The fixed 48dp width keeps both buttons in place when the count grows from one digit to
        // two, such as 9 to 10.
        Text(
            "$qty",
            modifier = Modifier.width(48.dp),
            textAlign = TextAlign.Center,
            color = YxjColor.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
        // Increment accepts taps only below 99. From 98, one tap lets the caller reach 99, and
        // after that onInc stops firing.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(YxjColor.textPrimary)
                .clickable(enabled = enabled && qty < CUSTOMER_MAX_ITEM_QUANTITY, onClick = onInc),
            contentAlignment = Alignment.Center,
        ) { Text("+", color = Color.White, fontSize = 18.sp) }
    }
}

/*
 * Renders quantity-based pricing as a three-column table of quantity range, unit price and
 * per-unit saving. Tiers are sorted once by minimum quantity, and the first tier's price becomes
 * the baseline that every row's saving is measured against. Title and subtitle are fetched through
 * configText by key, each with a literal string passed alongside, while the column headers are
 * fixed literals.
 */
// Tier price card composable: a sorted table of quantity-based price tiers
// with a title, a header row and one row per tier.

@Composable
private fun TierPriceCard(tiers: List<TierPrice>) {
    // Sorting makes rows ascend and fixes the baseline tier, whatever the input order; sortedBy is
    // stable, so tiers with equal minQty keep their given order.
    val sorted = tiers.sortedBy { it.minQty }
    // The baseline is the lowest-quantity tier's price. An empty list gives 0.0, but then no rows
    // are drawn. Example: 1-9 at 10.00 and 10+ at 8.50 give a base of 10.0.
    val base = sorted.firstOrNull()?.price?.toDouble() ?: 0.0
    Column(modifier = Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(configText("yxjAppTierTitle", "阶梯价"),
                color = YxjColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(configText("yxjAppTierSub", "买得越多, 单价越低"),
                color = YxjColor.textHint, fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 3.dp))
        }
        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)) // rounded table corners
        ) {
            // header
            Row(Modifier.fillMaxWidth().background(YxjColor.bgPaperAlt).padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text("数量段", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("单价", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Text("省", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
            }
            sorted.forEachIndexed { index, t ->
                val rangeLabel = if (t.maxQty == null) "${t.minQty}+ 件" else "${t.minQty}-${t.maxQty} 件"
                val price = t.price.toDouble()
                // With the example, the 10+ row saves 1.50. The first row always saves 0, and a
                // tier priced above the base is clamped to 0 rather than going negative.
                val saved = (base - price).coerceAtLeast(0.0)
                // Odd rows reuse the header colour, so row 0 stands apart from the header.
                val bg = if (index % 2 == 1) YxjColor.bgPaperAlt else YxjColor.bgPaper
                Row(
                    Modifier.fillMaxWidth().background(bg).padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(rangeLabel, color = YxjColor.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Two decimals are formatted with the default locale.
                    Text("¥%.2f".format(price), color = YxjColor.primary, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    // A zero saving shows a dash in the disabled colour instead of ¥0.00.
                    Text(
                        if (saved > 0) "¥%.2f".format(saved) else "—",
                        color = if (saved > 0) YxjColor.success else YxjColor.textDisabled,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f), textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}

/*
 * Renders one product review from a loosely typed map as a column: a header row with the reviewer
 * name and stars, then optional content, hashtag and date lines, each with its spacer skipped when
 * blank.
 */
@Composable
private fun ReviewItem(review: Map<String, Any?>) {
    // Tries "rating", then "ratingProduct", then defaults to 5, and clamps the result to 0..5 so
    // both repeat counts on the stars line stay non-negative; 7 shows five filled stars, -2 shows
    // five empty ones.
    val rating  = ((review["rating"] as? Number)?.toInt()
        ?: (review["ratingProduct"] as? Number)?.toInt() ?: 5).coerceIn(0, 5)
    val content = review["content"] as? String ?: ""
    val tags    = review["tags"] as? String ?: ""
    // A blank nickname falls through to "user", and a blank user falls through to the anonymous
    // label.
    val user    = (review["nickname"] as? String)?.takeIf { it.isNotBlank() }
        ?: (review["user"] as? String)?.takeIf { it.isNotBlank() } ?: "匿名用户"
    // Keeps at most the first ten characters of the timestamp string.
    val time    = (review["createTime"] as? String)?.take(10) ?: ""

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        // 用户名 + 星级
        Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(user, color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes the leftover row width, pushing the stars to the far end.
            Spacer(Modifier.weight(1f))
            Text("★".repeat(rating) + "☆".repeat(5 - rating), color = Color(0xFFFF9500), fontSize = 13.sp)
        }
        if (content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(content, color = YxjColor.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
        if (tags.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // Splits on commas and drops blank pieces without trimming, so "a,,b" shows as "#a
            // #b".
            val tagList = tags.split(",").filter { it.isNotBlank() }
            Text(tagList.joinToString("  ", transform = ReviewItemTagFormatter), color = YxjColor.primary, fontSize = 11.sp)
        }
        if (time.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(time, color = YxjColor.textHint, fontSize = 11.sp)
        }
    }
}

/*
 * Plain getter and setter functions wrap the product detail screen's MutableState and
 * MutableIntState holders, so callers read and write them through function calls instead of
 * touching .value directly. ProductPageState fills the page background and centers a column. That
 * column holds a spinner or an action, plus a message, and a back arrow is overlaid in the
 * top-left corner. Callers own the state objects; these functions only pass values through and
 * keep nothing of their own.
 */
// Small state accessors used by the product detail screen, and the ProductPageState
// composable that shows a loading or message state with an optional action and a back button.

private fun specValue(state: MutableState<ProductSpecDto?>): ProductSpecDto? = state.value

/**
 * Returns whatever the holder contains, including null. Reading .value during composition
 * subscribes the caller, so a later write recomposes it.
 */
internal fun productValue(state: MutableState<ProductDto?>): ProductDto? = state.value

internal fun selectedIndexValue(state: MutableState<Int>): Int = state.value

/**
 * Stores the index as given, with no range check, so keeping it within the spec list is up to the
 * caller.
 */
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Each row is a loosely typed map from String keys to nullable values, returned as is.
 */
private fun specRowsValue(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun tierPricesValue(state: MutableState<List<TierPrice>>): List<TierPrice> = state.value

private fun showSpecPickerValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSpecPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showTierPricesValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowTierPrices(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showDetailsValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDetails(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showShareValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowShare(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showLoginValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowLogin(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showReviewsValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowReviews(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showCouponsValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Any composable that read this flag through its getter recomposes after the write.
 */
internal fun setShowCoupons(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These read intValue, which avoids boxing the Int that a plain MutableState<Int> would need.
 */
private fun selectedTabValue(state: MutableIntState): Int = state.intValue

private fun pageIndexValue(state: MutableIntState): Int = state.intValue

private fun pageCountValue(state: MutableIntState): Int = state.intValue

/**
 * The view depends on which arguments are given. With actionText null, it shows a spinner and the
 * message. With actionText "重试" and onAction set, it shows the message and a tappable label. With
 * actionText set but onAction null, it shows the message alone, with no spinner and no label.
 */
@Composable
private fun ProductPageState(
    message: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // The Box fills the screen, so the Column can be centered and the back icon can sit over it
    // independently.
    Box(
        Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without an action the state is still loading
            if (actionText == null) {
                CircularProgressIndicator(color = YxjColor.primary)
                Spacer(Modifier.height(12.dp))
            }
            Text(message, color = YxjColor.textSecondary, fontSize = 13.sp)
            // Both values are required, because the clickable modifier needs a non-null handler.
            if (actionText != null && onAction != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = actionText,
                    color = YxjColor.primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = onAction)
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                )
            }
        }
        // The icon is drawn after the Column, so it sits on top. Its inner padding shrinks the
        // glyph to 20dp (32 − 2×6) while the whole 32dp box stays tappable.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = YxjColor.textPrimary,
            modifier = Modifier
                .padding(start = 16.dp, top = 28.dp)
                .size(32.dp)
                .clickable(onClick = onBack)
                .padding(6.dp)
        )
    }
}
