/*
 * Loads the user's repurchase items from the network and shows them as a list of product cards
 * under a fixed header. The screen keeps three pieces of state (items, loading flag, error
 * message) that `reload` rewrites, and a `when` picks a spinner, an empty state or the list from
 * them. Each card derives its thumbnail, online/offline status and price lines from one
 * `RepurchaseItem`. Its tap and its button both open the product-detail route, and cards for
 * offline products are dimmed and disabled.
 */
package com.syrania.youxiaojiang.shop.ui.screens.repurchase

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.RepurchaseItem
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonPrimary
import com.syrania.youxiaojiang.shop.ui.components.YxjChip
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
fun RepurchaseTabScreen(nav: NavController) {
    // Remembered state survives recomposition but not leaving the screen; only `reload` writes it,
    // and every write triggers the `when` below to re-pick its branch.
    var repurchases by remember { mutableStateOf<List<RepurchaseItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // The order matters: `loading` goes true and the old error is cleared before the request, so
    // the spinner shows and no stale message lingers. A failure leaves the previous list untouched
    // and stores the exception message or a fixed fallback. `loading` is reset after either
    // outcome.
    suspend fun reload() {
        loading = true
        loadError = null
        runCatching {
            repurchases = NetworkModule.yxjP1Api.repurchase()
        }.onFailure { e -> loadError = e.message ?: "加载失败" }
        loading = false
    }

    // The `Unit` key runs the load once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // hero 白底
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 16.dp)
        ) {
            Text("复购清单", color = YxjColor.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "常买商品需确认规格后加入购物车",
                color = YxjColor.textHint, fontSize = 12.sp,
            )
        }
        Box(
            Modifier.fillMaxWidth().height(0.5.dp).background(YxjColor.divider)
        )

        // Branch order decides the view: while loading, the spinner wins even if old items exist.
        // After a failed first load the list is still empty, so the empty state shows the error
        // text in place of its default description.
        when {
            loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = YxjColor.textPrimary, strokeWidth = 2.dp)
            }
            repurchases.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                // The action only stores `jumpTab` = `category` in the current entry's saved
                // state; it does not navigate by itself.
                YxjEmpty(
                    title = "暂无复购记录",
                    desc = loadError ?: "先去买一单吧, 下次回来一键复购",
                    actionText = "去商品页",
                    onAction = { nav.currentBackStackEntry?.savedStateHandle?.set("jumpTab", "category") },
                )
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            ) {
                // Both callbacks open the same product-detail route, so the card's button never
                // adds to the cart directly.
                items(repurchases) { rp ->
                    RepurchaseCard(
                        item = rp,
                        onClick = { nav.navigate(Routes.productDetail(rp.productId)) },
                        onAddToCart = { nav.navigate(Routes.productDetail(rp.productId)) },
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Trailing 72dp spacer gives the last card scroll room past the bottom edge.
                item { Spacer(Modifier.height(72.dp)) }
            }
        }
    }
}

@Composable
private fun RepurchaseCard(item: RepurchaseItem, onClick: () -> Unit, onAddToCart: () -> Unit) {
    // Picks the current main image first, then the last-bought image. Blank strings count as
    // missing, and if both are missing the box shows a text placeholder.
    val thumbImg = item.currentMainImage?.takeIf { it.isNotBlank() }
        ?: item.lastImageUrl?.takeIf { it.isNotBlank() }
    // Only `on` or `active` counts as online. `isOfflineProduct` needs a non-null other status, so
    // a null status leaves the card enabled. For example, `off` makes it offline, while null makes
    // it neither online nor offline.
    val isOnline = item.productStatus == "on" || item.productStatus == "active"
    val isOfflineProduct = item.productStatus != null && !isOnline

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(YxjColor.bgPaper)
            .alpha(if (isOfflineProduct) 0.5f else 1f)
            .clickable(enabled = !isOfflineProduct) { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(YxjColor.bgPaperAlt),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbImg != null) {
                AsyncImage(
                    model = thumbImg,
                    contentDescription = item.productName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else Text("暂无图", color = YxjColor.textDisabled, fontSize = 11.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.productName ?: "商品 #${item.productId}",
                color = YxjColor.textPrimary, fontSize = 14.sp, lineHeight = 18.sp,
                fontWeight = FontWeight.Normal, maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            Text(buildString {
                append("买过 ${item.orderCount} 次")
                // A null or non-positive `suggestDays` drops the restock hint. For example, 14
                // appends the 14-day suffix, and 0 appends nothing.
                if ((item.suggestDays ?: 0) > 0) append(" · 约 ${item.suggestDays} 天后该补货")
            }, color = YxjColor.textHint, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            // A null last price renders as ¥0.00. For example, lastPrice 12.5 with totalQty 3
            // gives `¥12.50 × 3 件`, and totalQty 0 drops the quantity part.
            val lp = item.lastPrice?.toDouble() ?: 0.0
            val priceText = buildString {
                append("¥%.2f".format(lp))
                if (item.totalQty > 0) append(" × ${item.totalQty} 件")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                YxjChip(text = priceText, color = YxjColor.primary, 0.1f)
                if (isOfflineProduct) {
                    Spacer(Modifier.width(6.dp))
                    YxjChip(text = "已下架", color = YxjColor.error, 0.1f)
                }
            }
            val mp = item.currentMinPrice?.toDouble()
            // The current price appears only for products that are not offline and only when it is
            // positive, so a null or zero minimum price hides the whole line.
            if (!isOfflineProduct) {
                if (mp != null && mp > 0.0) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("现价 ", color = YxjColor.textHint, fontSize = 10.sp)
                        Text("¥%.2f".format(mp), color = YxjColor.primary,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // The offline flag both relabels and disables the button, matching the disabled card
            // above.
            YxjButtonPrimary(
                text = if (isOfflineProduct) "已下架" else "选规格",
                onClick = onAddToCart,
                modifier = Modifier.width(76.dp),
                enabled = !isOfflineProduct,
                32,
            )
        }
    }
}
