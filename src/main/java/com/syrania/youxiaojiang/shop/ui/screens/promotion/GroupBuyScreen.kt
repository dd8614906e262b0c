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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 拼团：拼团列表（倒计时 + 进度）→ 详情（数量、收货地址）→ 参团 / 修改收货地址 → 成团后查看订单

internal val GroupRed = Color(0xFFE53935)
private val GroupOrange = Color(0xFFFF7043)

@Composable
fun GroupBuyScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<GroupBuy>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    val nowTick = remember { mutableIntStateOf(0) }
    val detailRequestGeneration = remember { mutableIntStateOf(0) }
    val detailFor = remember { mutableStateOf<Long?>(null) }
    val detail = remember { mutableStateOf<GroupBuyDetail?>(null) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailLoading = remember { mutableStateOf(false) }
    val joinQty = remember { mutableIntStateOf(1) }
    val addressLoading = remember { mutableStateOf(false) }
    val addressError = remember { mutableStateOf<String?>(null) }
    val addresses = remember { mutableStateOf<List<AddressDto>>(emptyList()) }
    val selectedAddressId = remember { mutableStateOf<Long?>(null) }
    val joining = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        initialLoadEffect(
            null, loading, loadErr, list, detailRequestGeneration, detailFor, detail, detailError,
            joinQty, detailLoading, addressLoading, addressError, addresses, selectedAddressId,
        )
    }
    // 每 1 s 刷一次 tick 让倒计时跳
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowTick.intValue++
        }
    }
    // 收货地址页选中的地址经本页 savedStateHandle 的 selectedAddressId 带回。
    val entry = remember { nav.currentBackStackEntry }
    LaunchedEffect(entry) {
        entry?.savedStateHandle?.getStateFlow<Long?>("selectedAddressId", null)?.collect { picked ->
            if (picked != null) selectedAddressId.value = picked
        }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Box(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(GroupOrange, GroupRed)))
                .padding(start = 12.dp, end = 12.dp, top = 32.dp, bottom = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                    tint = Color.White,
                    modifier = Modifier.size(24.dp).clickable { nav.popBackStack() },
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("👥 拼团", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("人数凑齐即成团，享拼团价", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
                Text(
                    "我的拼团",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { nav.navigate("my_groupbuy") }.padding(6.dp),
                )
            }
        }

        when {
            loading.value && list.value.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GroupRed)
            }
            loadErr.value != null && list.value.isEmpty() -> Column(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("拼团读取失败: ${loadErr.value}", color = YxjColor.textSecondary, fontSize = 13.sp)
                TextButton(
                    onClick = { scope.launch { reloadOnRetry(loading, loadErr, list) } },
                    content = groupBuyRetryLabel,
                )
            }
            list.value.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                YxjEmpty(title = "暂无拼团", desc = "当前没有进行中的拼团活动")
            }
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
            ) {
                val rows = list.value
                items(rows.size, key = { GroupBuyIdSelector(rows[it]) }) { index ->
                    GroupBuyItemContent(
                        rows, nowTick, scope, detailRequestGeneration, detailFor, detail, detailError,
                        joinQty, detailLoading, addressLoading, addressError, addresses, selectedAddressId,
                    )(this, index)
                }
                item(content = groupBuyItemSpacer)
            }
        }
    }

    if (detailFor.value != null) {
        val d = detail.value
        val presentation = when {
            detailLoading.value -> GroupBuyDetailPresentation.Loading
            d == null -> GroupBuyDetailPresentation.Error
            else -> GroupBuyDetailPresentation.Content
        }
        AlertDialog(
            onDismissRequest = GroupBuyDismissDetailAction(
                joining, detailRequestGeneration, detailFor, detail, detailError, detailLoading, addressLoading,
            ),
            title = { Text(d?.groupBuy?.let { groupBuyName(it) } ?: "拼团详情", fontWeight = FontWeight.Bold) },
            text = {
                when (presentation) {
                    GroupBuyDetailPresentation.Loading -> Box(
                        Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = GroupRed) }
                    GroupBuyDetailPresentation.Error -> Column {
                        Text(detailError.value ?: "拼团详情读取失败", color = YxjColor.textSecondary, fontSize = 13.sp)
                        TextButton(
                            onClick = GroupBuyOpenDetailAction(
                                detailFor, scope, detailRequestGeneration, detail, detailError, joinQty,
                                detailLoading, addressLoading, addressError, addresses, selectedAddressId,
                            ),
                            content = groupBuyRetryLabel,
                        )
                    }
                    GroupBuyDetailPresentation.Content -> Column(
                        Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    ) {
                        val detailValue = d!!
                        val gb = detailValue.groupBuy
                        GroupBuyPriceLine(gb)
                        Spacer(Modifier.height(6.dp))
                        GroupBuyProgress(gb)
                        gb.description?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(it, color = YxjColor.textSecondary, fontSize = 12.sp)
                        }
                        groupBuyNote(gb)?.let {
                            Spacer(Modifier.height(4.dp))
                            Text(it, color = YxjColor.pending, fontSize = 11.sp)
                        }

                        // ===== 参团成员 =====
                        Spacer(Modifier.height(10.dp))
                        Text("参团成员（${detailValue.participants.size}）", color = YxjColor.textPrimary,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        detailValue.participants.forEach { p ->
                            val time = p["joinTime"]?.toString()?.replace('T', ' ')?.take(16) ?: ""
                            Text(
                                "${p["phoneMasked"] ?: "用户"} · ${(p["qty"] as? Number)?.toInt() ?: p["qty"] ?: "-"} 件  $time",
                                color = YxjColor.textSecondary,
                                fontSize = 11.sp,
                            )
                        }

                        // ===== 数量 =====
                        Spacer(Modifier.height(10.dp))
                        val mine = detailValue.myParticipant
                        if (detailValue.isJoined) {
                            Text("已参团 · ${mine?.qty ?: joinQty.intValue} 件", color = GroupRed,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("参团数量", color = YxjColor.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                TextButton(onClick = GroupBuyDecrementQtyAction(joinQty)) { Text("－", fontSize = 16.sp) }
                                Text("${joinQty.intValue}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                TextButton(onClick = GroupBuyIncrementQtyAction(maxOf(1, gb.availableStock), joinQty)) {
                                    Text("＋", fontSize = 16.sp)
                                }
                            }
                        }

                        // ===== 收货地址 =====
                        Spacer(Modifier.height(10.dp))
                        Text("收货地址", color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        when {
                            addressLoading.value -> CircularProgressIndicator(
                                color = GroupRed, strokeWidth = 2.dp, modifier = Modifier.size(20.dp).padding(2.dp),
                            )
                            addressError.value != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(addressError.value ?: "", color = YxjColor.error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                TextButton(
                                    onClick = GroupBuyOpenDetailAction(
                                        detailFor, scope, detailRequestGeneration, detail, detailError, joinQty,
                                        detailLoading, addressLoading, addressError, addresses, selectedAddressId,
                                    ),
                                    content = groupBuyRetryLabel,
                                )
                            }
                            addresses.value.isEmpty() -> Text("暂无收货地址，请先添加", color = YxjColor.textHint, fontSize = 12.sp)
                            else -> addresses.value.forEach { a ->
                                val aid = a.id ?: return@forEach
                                val onSelect = AddressSelectAction(aid, selectedAddressId)
                                Row(
                                    Modifier.fillMaxWidth().clickable(onClick = onSelect),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    RadioButton(
                                        selected = selectedAddressId.value == aid,
                                        onClick = onSelect,
                                        colors = RadioButtonDefaults.colors(selectedColor = GroupRed),
                                    )
                                    Column(Modifier.weight(1f)) {
                                        Text("${a.name ?: ""}  ${a.phone ?: ""}", color = YxjColor.textPrimary, fontSize = 12.sp)
                                        Text(
                                            listOfNotNull(a.province, a.city, a.district, a.street, a.detail).joinToString(""),
                                            color = YxjColor.textSecondary,
                                            fontSize = 11.sp,
                                        )
                                    }
                                }
                            }
                        }
                        TextButton(
                            onClick = GroupBuyAddressesAction(
                                nav, detailRequestGeneration, detailFor, detail, detailError, detailLoading, addressLoading,
                            ),
                            content = manageAddressLabel,
                        )

                        // ===== 订单 =====
                        val readyOrderId = detailValue.orderId
                        if (detailValue.orderReady && readyOrderId != null) {
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                    .background(YxjColor.bgPaperWarm).padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "已成团 · 订单 ${detailValue.orderNo ?: readyOrderId}",
                                    color = YxjColor.textPrimary,
                                    fontSize = 12.sp,
                                    modifier = Modifier.weight(1f),
                                )
                                TextButton(
                                    onClick = CloseDetailAndOpenOrder(
                                        nav, readyOrderId, detailRequestGeneration, detailFor, detail, detailError,
                                        detailLoading, addressLoading,
                                    ),
                                ) { Text("查看订单", color = GroupRed) }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                if (presentation == GroupBuyDetailPresentation.Content) {
                    val detailValue = d!!
                    TextButton(
                        onClick = GroupBuyJoinClick(
                            detailValue, scope, detailFor, selectedAddressId, ctx, nav, joining, joinQty,
                            detailRequestGeneration, detail, detailError, detailLoading, addressLoading,
                            addressError, addresses, loading, loadErr, list,
                        ),
                        enabled = !joining.value && selectedAddressId.value != null &&
                            (detailValue.groupBuy.joinable || detailValue.isJoined),
                    ) { GroupBuyJoinButtonText(detailValue, joining)(this) }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = GroupBuyCloseDetailAction(
                        detailRequestGeneration, detailFor, detail, detailError, detailLoading, addressLoading,
                    ),
                    content = if (presentation == GroupBuyDetailPresentation.Content) cancelLabel else closeLabel,
                )
            },
        )
    }
}

/** 拼团列表卡片：图片、拼团价、进度、截止倒计时；点击打开详情。 */
@Composable
internal fun GroupBuyCard(buy: GroupBuy, now: Int, onOpen: () -> Unit) {
    val countdown = remember(buy.deadline, now) { groupBuyCountdown(buy.deadline) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(onClick = onOpen).padding(10.dp),
    ) {
        Box(
            Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)).background(YxjColor.bgPaperWarm),
            contentAlignment = Alignment.Center,
        ) {
            if (!buy.imageUrl.isNullOrBlank()) {
                AsyncImage(model = buy.imageUrl, contentDescription = groupBuyName(buy), modifier = Modifier.fillMaxSize())
            } else {
                Text("🛢️", fontSize = 36.sp)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(groupBuyName(buy), color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            GroupBuyPriceLine(buy)
            Spacer(Modifier.height(6.dp))
            GroupBuyProgress(buy)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("⏰ $countdown", color = GroupRed, fontSize = 11.sp, modifier = Modifier.weight(1f))
                Text(if (buy.joinable) "去参团 ›" else "查看 ›", color = GroupRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            groupBuyNote(buy)?.let {
                Spacer(Modifier.height(2.dp))
                Text(it, color = YxjColor.textHint, fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun GroupBuyPriceLine(buy: GroupBuy) {
    Row(verticalAlignment = Alignment.Bottom) {
        buy.groupPrice?.let {
            Text("拼团价 ¥${money(it)}", color = GroupRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
        }
        buy.originalPrice?.let {
            Text("¥${money(it)}", color = YxjColor.textHint, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
        }
        if (buy.hasDiscount) {
            Spacer(Modifier.width(6.dp))
            val pct = buy.discountPct?.let { "${it}% · " } ?: ""
            Text("${pct}省 ¥${money(buy.savedAmount)}", color = YxjColor.hot, fontSize = 11.sp)
        }
    }
}

@Composable
private fun GroupBuyProgress(buy: GroupBuy) {
    val target = buy.targetQty
    val progress = if (target > 0) buy.currentParticipantCount.toFloat() / target else 0f
    LinearProgressIndicator(
        progress = GroupBuyProgressClamp(progress),
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
        color = GroupRed,
        trackColor = YxjColor.bgDivider,
    )
    Spacer(Modifier.height(2.dp))
    Text(
        "已拼 ${buy.currentParticipantCount}/$target 人 · 共 ${buy.totalPurchaseQty} 件",
        color = YxjColor.textSecondary,
        fontSize = 11.sp,
    )
}

private fun groupBuyName(buy: GroupBuy): String = buy.productName ?: "商品 #${buy.productId}"

/** 不可参团时的说明：终止原因、不可参团原因或库存说明。 */
private fun groupBuyNote(buy: GroupBuy): String? =
    buy.terminalReason ?: buy.joinReason?.takeIf { !buy.joinable } ?: buy.availabilityNote

private fun money(v: BigDecimal): String = "%.2f".format(v.toDouble())

private fun groupBuyCountdown(deadline: String?): String {
    if (deadline.isNullOrBlank()) return "长期有效"
    val ms = parseExpireTime(deadline) - System.currentTimeMillis()
    if (ms <= 0) return "已截止"
    val d = ms / (24 * 3600 * 1000)
    val h = (ms % (24 * 3600 * 1000)) / (3600 * 1000)
    val m = (ms % (3600 * 1000)) / (60 * 1000)
    val s = (ms % (60 * 1000)) / 1000
    return if (d > 0) "剩 $d 天 $h 小时" else "剩 %02d:%02d:%02d".format(h, m, s)
}

/** 刷新拼团列表。 */
internal suspend fun reload(
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<GroupBuy>>,
) {
    loading.value = true
    loadErr.value = null
    try {
        list.value = NetworkModule.yxjP3Api.groupbuys()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadErr.value = ApiError.message(e, "拼团读取失败")
    } finally {
        loading.value = false
    }
}

/**
 * 关闭详情。先递增请求代数，让仍在进行的详情 / 地址请求作废。
 */
internal fun closeDetail(
    detailRequestGeneration: MutableIntState,
    detailFor: MutableState<Long?>,
    detail: MutableState<GroupBuyDetail?>,
    detailError: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    addressLoading: MutableState<Boolean>,
) {
    detailRequestGeneration.intValue++
    detailFor.value = null
    detail.value = null
    detailError.value = null
    detailLoading.value = false
    addressLoading.value = false
}

/**
 * 打开拼团详情，再读取收货地址。只有最新一次打开的结果会写回界面状态。
 * 已参团时沿用参团数量与服务端记录的地址；选中的地址不在列表中时改选默认地址，再不然选第一个。
 */
internal suspend fun openDetail(
    detailRequestGeneration: MutableIntState,
    detailFor: MutableState<Long?>,
    detail: MutableState<GroupBuyDetail?>,
    detailError: MutableState<String?>,
    joinQty: MutableIntState,
    detailLoading: MutableState<Boolean>,
    addressLoading: MutableState<Boolean>,
    addressError: MutableState<String?>,
    addresses: MutableState<List<AddressDto>>,
    selectedAddressId: MutableState<Long?>,
    id: Long,
) {
    val generation = ++detailRequestGeneration.intValue
    detailFor.value = id
    detail.value = null
    detailError.value = null
    detailLoading.value = true
    joinQty.intValue = 1
    try {
        val loaded = NetworkModule.yxjP3Api.groupbuyDetail(id)
        if (generation != detailRequestGeneration.intValue) return
        detail.value = loaded
        joinQty.intValue = loaded.myParticipant?.qty ?: 1
        selectedAddressId.value = loaded.selectedAddressId ?: selectedAddressId.value
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation == detailRequestGeneration.intValue) detailError.value = ApiError.message(e, "拼团详情读取失败")
        return
    } finally {
        if (generation == detailRequestGeneration.intValue) detailLoading.value = false
    }

    addressLoading.value = true
    addressError.value = null
    try {
        val rows = requireValidAddressList(NetworkModule.orderApi.addressList())
        if (generation != detailRequestGeneration.intValue) return
        addresses.value = rows
        if (rows.none { it.id == selectedAddressId.value }) {
            selectedAddressId.value = (rows.firstOrNull { it.isDefault == true } ?: rows.firstOrNull())?.id
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation == detailRequestGeneration.intValue) addressError.value = ApiError.message(e, "收货地址读取失败")
    } finally {
        if (generation == detailRequestGeneration.intValue) addressLoading.value = false
    }
}

/** 参团按钮只对当前打开的那一个拼团生效。 */
internal fun confirmedGroupBuyDetailId(detailFor: Long?, groupBuyId: Long): Long? =
    detailFor?.takeIf { it == groupBuyId && it > 0 }

/** 参团结果中已就绪订单的编号；订单未就绪时为 null。 */
@Suppress("UNUSED_PARAMETER")
internal fun groupBuyReadyOrderId(groupStatus: String, orderReady: Boolean, orderId: Long?): Long? =
    orderId?.takeIf { orderReady && it > 0 }

internal val groupBuyItemSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(8.dp)) }

internal val groupBuyRetryLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u91cd\u8bd5", color = GroupRed) }

internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u5173\u95ed", color = YxjColor.textSecondary) }

internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u53d6\u6d88", color = YxjColor.textSecondary) }

internal val manageAddressLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u7ba1\u7406\u6536\u8d27\u5730\u5740", color = GroupRed) }
