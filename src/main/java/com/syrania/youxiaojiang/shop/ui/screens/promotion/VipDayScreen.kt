/*
 * Shows a member-day coupon screen that loads a product list, validates every entry, and shows a
 * spinner, an error or empty state, or a two-column grid with a claim button per product.
 * VipDayScreen keeps all screen state in remembered Compose state. Its local reload() is the only
 * writer of list, loading and err, and a generation counter lets only the newest request update
 * the screen. A claim calls claimVipCoupon and checks the reply with requireVipClaimResponse before the
 * success dialog opens. VipDayCard works out the coupon badge, the expiry and the button state
 * from each product, without throwing.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.VipClaimResp
import com.syrania.youxiaojiang.shop.data.model.VipDayProduct
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// 会员日领券：会员日商品列表 + 一键领券按钮

private val VipGold = Color(0xFFF59E0B)
/**
 * Darker end of the header gradient, also used for the spinner and the refresh-failure banner
 * text.
 */
internal val VipDeep = Color(0xFFB45309)
private val VipRed = Color(0xFFDC2626)

@Composable
fun VipDayScreen(nav: NavController) {
    val ctx = LocalContext.current
    val listState = remember { mutableStateOf<List<VipDayProduct>>(emptyList()) }
    val list by listState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState
    // Holds the id of the product whose claim request is running, or null when none is; the
    // matching card shows the in-progress label and its button is disabled.
    var claiming by remember { mutableStateOf<Long?>(null) }
    var claimResult by remember { mutableStateOf<VipClaimResp?>(null) }
    // When true, every card is drawn as already claimed today, whatever that product's own flag
    // says.
    val claimedState = remember { mutableStateOf(false) }
    var claimed by claimedState
    // Counts reload() calls so a slower, older request can recognise that it is stale and leave
    // the state alone.
    val loadGeneration = remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()

    suspend fun reload() = reload(loadGeneration, loadingState, errState, listState, claimedState)
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 渐变头
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(VipGold, VipDeep)))
                .padding(start = 12.dp, top = 32.dp, end = 12.dp, bottom = 20.dp),
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                        modifier = Modifier.size(24.dp).clickable { nav.popBackStack() },
                        tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text("会员日领券", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.20f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) { Text("登录会员可领", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
                }
                Spacer(Modifier.height(8.dp))
                Text("会员日领券 · 精选商品", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("领取满减券，满足门槛后在结算页使用", color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
            }
        }

        when {
            // Checked first, so any reload, including a retry, replaces an already-shown grid with
            // the spinner until it finishes.
            loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = VipDeep)
            }
            // A failure with nothing loaded before shows the error message and a retry action.
            list.isEmpty() && err != null -> Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty(
                    title = "会员日读取失败",
                    desc = err ?: "请检查网络后重试",
                    actionText = "重新读取",
                    onAction = { scope.launch { reload() } },
                )
            }
            // No products and no error means the server returned an empty list.
            list.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty(
                    title = "今日暂无可领券商品",
                    desc = err ?: "当前没有可领取的会员日优惠券",
                    actionText = "刷新",
                    onAction = { scope.launch { reload() } },
                )
            }
            else -> Column(Modifier.weight(1f).fillMaxWidth()) {
                // Reached only after a refresh fails while an earlier successful list is still
                // shown.
                if (err != null) {
                    Row(
                        Modifier.fillMaxWidth().background(Color(0xFFFFF7ED))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "刷新失败，继续显示上次成功数据",
                            color = VipDeep,
                            fontSize = 11.sp,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { scope.launch { reload() } }) { Text("重试") }
                    }
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each card is told whether its own id matches the in-flight claim, and
                    // whether it counts as claimed through its own flag or the screen-wide claimed
                    // flag.
                    items(list) { p ->
                        VipDayCard(
                            product = p,
                            claiming = claiming == vipDayProductId(p),
                            claimedToday = p.claimedToday || claimed,
                            onClaim = {
                                scope.launch {
                                    // Set before the request so the card shows the in-progress
                                    // label and cannot be tapped again until finally resets it.
                                    claiming = vipDayProductId(p)
                                    try {
                                        val resp = NetworkModule.yxjP3Api.claimVipCoupon(vipDayProductId(p))
                                        // A reply that fails the field checks throws here, so no
                                        // dialog opens and the check's message appears in the
                                        // toast.
                                        claimResult = requireVipClaimResponse(resp)
                                        // Marks every card as claimed for today, not just this
                                        // one.
                                        claimed = true
                                    } catch (t: Throwable) {
                                        if (t is CancellationException) throw t
                                        // Any failure, network or validation, ends in a short
                                        // toast; state other than claiming is left unchanged.
                                        android.widget.Toast.makeText(ctx, ApiError.message(t, "领券失败"), android.widget.Toast.LENGTH_SHORT).show()
                                    } finally {
                                        // Cleared on both success and failure, so the button
                                        // becomes usable again if the card is still claimable;
                                        // a later claim on another card keeps its own flag.
                                        if (claiming == vipDayProductId(p)) claiming = null
                                    }
                                }
                            },
                            onClick = {
                                val pid = p.product["id"]
                                if (pid != null) nav.navigate(Routes.productDetail(vipDayProductId(p)))
                            },
                        )
                    }
                    // Two spacers because the grid has two fixed columns: together they fill one
                    // full bottom row of extra space.
                    item { Spacer(Modifier.height(16.dp)) }
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }

    if (claimResult != null) {
        // The enclosing null check makes the non-null read valid for this composition.
        val r = claimResult!!
        AlertDialog(
            onDismissRequest = { claimResult = null },
            title = { Text("领券成功") },
            text = {
                Column {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(Brush.horizontalGradient(listOf(VipGold, VipDeep)))
                            .padding(14.dp),
                    ) {
                        Column {
                            Text(r.couponName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text(r.discount, color = Color.White.copy(alpha = 0.85f),
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            if (!r.expireAt.isNullOrBlank()) {
                                Spacer(Modifier.height(4.dp))
                                // A timestamp shaped like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd
                                // HH:mm: the T turns into a space and the seconds are cut by
                                // take(16).
                                Text("⏰ ${r.expireAt.replace('T', ' ').take(16)} 前使用",
                                    color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Clicking "查看我的券" clears the result before navigating to the coupon list, so
                    // the dialog does not show again on return.
                    Text("已添加到「我的优惠券」，下单时可在结算页选择", color = YxjColor.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    claimResult = null
                    nav.navigate(Routes.COUPONS)
                }) { Text("查看我的券") }
            },
            dismissButton = {
                TextButton(onClick = { claimResult = null }) { Text("知道了") }
            },
        )
    }
}

// 只有最新一次请求的结果会写回界面状态
internal suspend fun reload(
    loadRequestVersion: MutableLongState,
    loadingState: MutableState<Boolean>,
    errState: MutableState<String?>,
    listState: MutableState<List<VipDayProduct>>,
    claimedState: MutableState<Boolean>,
) {
    var loadGeneration by loadRequestVersion
    var loading by loadingState
    var err by errState
    var list by listState
    var claimed by claimedState
    // Each call takes the next number, for example 1 and then 2 after a quick retry; when
    // request 1 finishes later, 1 != 2, so its result, error and loading reset are all
    // dropped.
    val generation = ++loadGeneration
    loading = true
    err = null
    try {
        // requireVipDayProduct throws on the first malformed product, so one bad entry fails
        // the whole load; the previous list stays and err is set instead.
        val loaded = NetworkModule.yxjP3Api.vipDayProducts()
            .map { requireVipDayProduct(it) }
        if (generation != loadGeneration) return
        list = loaded
        // Recomputed from the server's flags on every successful load, so this overwrites a
        // true value that an earlier claim set locally.
        claimed = loaded.any { it.claimedToday }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (generation == loadGeneration) {
            // A null or blank exception message falls back to the generic failure text.
            err = t.message?.takeIf { it.isNotBlank() } ?: "会员日读取失败"
        }
    } finally {
        // Only the newest request clears the spinner; an older one finishing first would
        // otherwise hide the spinner while the newer one is still loading.
        if (generation == loadGeneration) loading = false
    }
}

/**
 * Reads id from the loosely typed product map and converts it through
 * ApiMappers.exactPositiveLong. Claims and navigation both take their id from here, and the
 * labelled text goes along with the conversion.
 */
fun vipDayProductId(product: VipDayProduct): Long =
    ApiMappers.exactPositiveLong(product.product["id"], "会员日商品编号")

/**
 * Returns the same instance unchanged, or throws IllegalArgumentException. Non-claimable products
 * only need a valid id. Claimable ones also need a positive coupon id, a positive threshold, a
 * positive discount no larger than the threshold, and a non-blank expiry. For example, threshold
 * 100 with discount 20 passes, but discount 120 fails.
 */
fun requireVipDayProduct(product: VipDayProduct): VipDayProduct {
    // The result is discarded; the call is here only so a bad id throws.
    vipDayProductId(product)
    if (product.claimable) {
        require((product.couponId ?: 0L) > 0L) { "可领取优惠券编号无效" }
        // Parsed as (signum ?: 0) > 0, so a missing amount counts as zero and is rejected.
        require(product.couponMinAmount?.signum() ?: 0 > 0) { "可领取优惠券门槛无效" }
        require(product.couponOffAmount?.signum() ?: 0 > 0) { "可领取优惠券金额无效" }
        // Null defaults to zero here, but the two checks above have already rejected null amounts.
        require((product.couponOffAmount ?: BigDecimal.ZERO) <= (product.couponMinAmount ?: BigDecimal.ZERO)) { "可领取优惠券金额无效" }
        require(!product.effectiveExpireAt.isNullOrBlank()) { "可领取优惠券截止时间缺失" }
    }
    return product
}

/**
 * Checks the fields the success dialog needs. A missing coupon id, name, discount text or expiry
 * throws with a message that the claim handler shows as a toast.
 */
fun requireVipClaimResponse(response: VipClaimResp): VipClaimResp {
    require((response.couponId ?: 0L) > 0L) { "领券响应缺少优惠券编号" }
    require(response.couponName.isNotBlank()) { "领券响应缺少优惠券名称" }
    require(response.discount.isNotBlank()) { "领券响应缺少优惠说明" }
    require(!response.expireAt.isNullOrBlank()) { "领券响应缺少实际截止时间" }
    return response
}

/**
 * Works out the display values leniently, turning bad values into null. A card whose coupon data
 * is incomplete therefore shows "暂不可领" instead of failing.
 */
@Composable
internal fun VipDayCard(
    product: VipDayProduct,
    claiming: Boolean,
    claimedToday: Boolean,
    onClaim: () -> Unit,
    onClick: () -> Unit,
) {
    val pName = product.product["name"]?.toString() ?: "会员日商品"
    // Prefers imageUrl and falls back to mainImage; when both are missing or blank, a placeholder
    // glyph is shown.
    val img = product.product["imageUrl"]?.toString()?.takeIf { it.isNotBlank() } ?: product.product["mainImage"]?.toString()
    // A zero or negative threshold is treated as absent.
    val couponMin = product.couponMinAmount?.takeIf { it.signum() > 0 }
    // The discount is kept only when it is positive and not above the threshold.
    // stripTrailingZeros turns 20.00 into 2E+1, and toPlainString turns that into "20"; 5.50
    // becomes "5.5".
    val discount = product.couponOffAmount?.takeIf {
        it.signum() > 0 && (couponMin == null || it <= couponMin)
    }?.stripTrailingZeros()?.toPlainString()
    val expire = product.effectiveExpireAt
        ?.replace('T', ' ')?.take(16)?.takeIf { it.isNotBlank() }
    val couponReady = couponMin != null && discount != null && expire != null
    // A card is claimable only when it is not already claimed, the server marks it claimable, and
    // all three coupon values survived the checks above.
    val claimable = !claimedToday && product.claimable && couponReady
    // Uses the map's price when it is a finite positive number; otherwise uses originalPrice under
    // the same test. When neither passes, the price line is not drawn.
    val price = (product.product["price"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 }
        ?: product.originalPrice?.toDouble()?.takeIf { it.isFinite() && it > 0 }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(8.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                .background(YxjColor.bgPaperWarm),
            contentAlignment = Alignment.Center,
        ) {
            if (!img.isNullOrBlank()) {
                AsyncImage(model = img, contentDescription = pName, modifier = Modifier.fillMaxSize())
            } else {
                Text("🛢️", fontSize = 48.sp)
            }
            // 角标：满X减Y
            Box(
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(VipRed, Color(0xFFEF4444))))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // couponMin is non-null whenever claimable is true, because claimable requires
                // couponReady.
                Text(
                    if (claimable) "满${couponMin!!.stripTrailingZeros().toPlainString()}减${discount}" else "暂不可领",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // 右上 会员日
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(VipGold)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) { Text("会员日", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(6.dp))
        Text(pName, color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 2)
        Spacer(Modifier.height(6.dp))
        if (price != null) {
            // Formats with two decimals, for example 39.9 becomes 39.90.
            Text("商品价 ¥${"%.2f".format(price)}", color = YxjColor.textPrimary,
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // Shows the expiry only when the coupon can be claimed; otherwise shows the server's
        // benefit text, or a fixed fallback.
        Text(
            if (claimable) "满减券领取后结算时生效 · 使用截止 $expire"
            else product.benefitDescription ?: "当前不可领取",
            color = YxjColor.textSecondary,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The button is disabled both while this card's claim is running and whenever the card is
        // not claimable.
        val canTap = !claiming && claimable
        Box(
            modifier = Modifier.fillMaxWidth().height(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (canTap) Brush.horizontalGradient(listOf(VipGold, VipDeep))
                    else Brush.horizontalGradient(listOf(YxjColor.textHint, YxjColor.textHint))
                )
                .clickable(enabled = canTap) { onClaim() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when {
                    claiming -> "领取中…"
                    claimedToday -> "今日已领"
                    claimable -> "立即领券"
                    else -> "暂不可领"
                },
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Same text as groupBuyRetryLabel, but colored VipDeep instead of GroupRed.
 */
internal val vipDayRetryLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "\u91cd\u8bd5", color = VipDeep)
}

/**
 * Grid item content that draws nothing and only adds 16.dp of height.
 */
internal val vipDayGridSpacerFirst: @Composable (LazyGridItemScope.() -> Unit) = {
    Spacer(Modifier.height(16.dp))
}

/**
 * Same 16.dp as vipDayGridSpacerFirst, but a separate val, so editing one leaves the other
 * unchanged.
 */
internal val vipDayGridSpacerSecond: @Composable (LazyGridItemScope.() -> Unit) = {
    Spacer(Modifier.height(16.dp))
}

/**
 * The only label shown that sets FontWeight.Bold; the others keep the default weight.
 */
internal val vipDayViewCouponsLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "\u67e5\u770b\u4f18\u60e0\u5238", color = VipDeep, fontWeight = FontWeight.Bold)
}

/**
 * Uses YxjColor.textSecondary rather than VipDeep, matching closeLabel and cancelLabel.
 */
internal val vipDayContinueBrowsingLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "\u7ee7\u7eed\u901b", color = YxjColor.textSecondary)
}
