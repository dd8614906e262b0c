/*
 * Shows the signed-in user's service orders under four tabs (all, in progress, done, canceled).
 * The list, loading flag, two error messages and a request counter are held in MutableState
 * holders that the screen creates and that the reload helpers write. The list is fetched once on
 * first composition, again on later ON_RESUME events, on each serviceStatus emission, every 15 s
 * while any order is non-terminal, and from the retry controls. reloadOrders takes a fresh counter
 * value before each fetch and writes results only when isCurrentServiceRequest accepts that value
 * against the counter's value at that moment.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import com.syrania.youxiaojiang.shop.data.model.formatServiceMoney
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// 我的服务单列表屏：Tab 筛选 + 自动刷新（推送|轮询）

@Composable
fun ServiceOrdersScreen(nav: NavController) {
    // These are kept as holder objects, not only delegates, because the reload helpers take the
    // holders and write them; the `by` delegates below only read.
    val allState = remember { mutableStateOf<List<ServiceOrderDto>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val refreshErrorState = remember { mutableStateOf<String?>(null) }
    // reloadOrders increments this before every fetch, so each request carries its own number.
    val requestToken = remember { mutableIntStateOf(0) }
    val all by allState
    val loading by loadingState
    val loadError by loadErrorState
    val refreshError by refreshErrorState
    // Only 1, 2 and 3 filter the list; any other value falls to the else branch and shows
    // everything.
    var tab by remember { mutableStateOf(0) } // 0 全部 1 进行中 2 已完成 3 已取消
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The Unit key runs this first forced load only once, when the screen enters composition.
    LaunchedEffect(Unit) { launchReloadForced(allState, requestToken, loadingState, loadErrorState, refreshErrorState) }

    DisposableEffect(lifecycleOwner) {
        // If the owner is already RESUMED at registration, every ON_RESUME reloads; otherwise the
        // first ON_RESUME only sets this flag and each later one reloads.
        var hasSeenResume = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (hasSeenResume) {
                    // The observer callback is not suspending, so the reload is started in the
                    // composition's coroutine scope.
                    scope.launch { observerReload(allState, requestToken, loadingState, loadErrorState, refreshErrorState) }
                } else {
                    hasSeenResume = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves keeps a disposed
        // screen from reloading.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 收到服务状态推送时刷新列表
    LaunchedEffect(Unit) {
        // Collection runs in this effect's coroutine, so it stops when the screen leaves
        // composition.
        ChatWs.serviceStatus.collect(
            OrdersReloadCollector<Long>(allState, requestToken, loadingState, loadErrorState, refreshErrorState)
        )
    }

    // 有进行中服务单时每 15s 刷新一次；全部为终态时停止轮询。
    val activeKey = if (all.any { serviceStatusKey(it.status) !in setOf("done", "canceled") }) Unit else null
    // activeKey is Unit while any order is outside done/canceled and null otherwise, so polling
    // restarts only when that flips. An empty list gives null and no polling. A list that turns
    // all-done makes the key null, cancels the loop and the new run returns at once.
    LaunchedEffect(activeKey) {
        if (activeKey == null) return@LaunchedEffect
        while (isActive) {
            // The first poll comes 15 s after the effect starts, not right away.
            delay(15_000)
            launchReload(allState, requestToken, loadingState, loadErrorState, refreshErrorState)
        }
    }

    // Tab 1 keeps every status key except done and canceled, so unknown keys count as in progress.
    val shown = when (tab) {
        1 -> all.filter { serviceStatusKey(it.status) !in setOf("done", "canceled") }
        2 -> all.filter { serviceStatusKey(it.status) == "done" }
        3 -> all.filter { serviceStatusKey(it.status) == "canceled" }
        else -> all
    }
    val tabs = listOf("全部", "进行中", "已完成", "已取消")

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        ServiceTopBar("我的服务单", nav)
        // Tab 切换
        Row(
            Modifier
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(vertical = 4.dp),
        ) {
            // Each tab takes equal width; a click only changes tab, and shown is recomputed from
            // the same list.
            tabs.forEachIndexed { i, t ->
                val active = i == tab
                Column(
                    Modifier.weight(1f).clickable { tab = i }.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(t, fontSize = 13.sp,
                        color = if (active) YxjColor.primary else YxjColor.textSecondary,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                    Spacer(Modifier.height(4.dp))
                    Box(
                        Modifier.size(width = 20.dp, height = 2.dp)
                            .background(if (active) YxjColor.primary else Color.Transparent)
                    )
                }
            }
        }
        // The banner needs cached orders; with an empty list a refresh error is not shown, and
        // first-load failures use loadError instead.
        if (refreshError != null && all.isNotEmpty()) {
            // Tapping retries through launchReload and leaves the current list on screen.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(YxjColor.error.copy(alpha = 0.08f))
                    .clickable { scope.launch { launchReload(allState, requestToken, loadingState, loadErrorState, refreshErrorState) } }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "服务进度刷新失败，点此重试",
                    Modifier.weight(1f),
                    fontSize = 12.sp,
                    color = YxjColor.error,
                )
                Text(
                    "重试",
                    fontSize = 12.sp,
                    color = YxjColor.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        when {
            // Order matters: the spinner wins over loadError, which wins over the empty state, so
            // an old list is hidden while loading is true.
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = YxjColor.primary, strokeWidth = 2.dp)
            }
            // Only this branch offers a forced reload, which brings the full-screen spinner back.
            loadError != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("服务单加载失败", fontSize = 14.sp, color = YxjColor.textPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        loadError ?: "请检查网络后重试",
                        fontSize = 12.sp,
                        color = YxjColor.textHint,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "重新加载",
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(YxjColor.primary)
                            .clickable { scope.launch { launchReloadForced(allState, requestToken, loadingState, loadErrorState, refreshErrorState) } }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
            }
            // The text depends on the tab; the button pops the back stack instead of opening a new
            // screen.
            shown.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🛠️", fontSize = 40.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (tab == 0) "暂无服务单" else "当前分类暂无服务单",
                        fontSize = 13.sp, color = YxjColor.textHint,
                    )
                    Spacer(Modifier.height(14.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(20.dp)).background(YxjColor.primary)
                            .clickable { nav.popBackStack() }.padding(horizontal = 20.dp, vertical = 9.dp)
                    ) { Text("去预约上门", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Bold) }
                }
            }
            else -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null id becomes 0 in the route, so the card still navigates.
                items(shown) { dto ->
                    ServiceOrderCard(dto) { nav.navigate("service_detail/${dto.id ?: 0L}") }
                }
            }
        }
    }
}

/**
 * Renders one order as a card: title and status, number, optional address, time and amount. Every
 * null field has a fallback text.
 */
@Composable
internal fun ServiceOrderCard(dto: ServiceOrderDto, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(YxjColor.bgPaper)
            .border(1.dp, YxjColor.stroke.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp)
    ) {
        // 标题行：品类名 + 状态
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dto.categoryName ?: "上门服务",
                Modifier.weight(1f),
                fontSize = 15.sp, color = YxjColor.textPrimary, fontWeight = FontWeight.Bold
            )
            // The status text and its color are both derived from the raw status value.
            Text(svcStatusText(dto.status), fontSize = 13.sp,
                color = svcStatusColor(dto.status), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        // 单号
        Text("单号 ${dto.serviceNo ?: "-"}", fontSize = 11.sp, color = YxjColor.textHint)
        if (!dto.serviceAddress.isNullOrBlank()) {
            Spacer(Modifier.height(3.dp))
            // The address line appears only when it is non-blank and is cut to one line.
            Text("\uD83D\uDCCD ${dto.serviceAddress}", fontSize = 12.sp,
                color = YxjColor.textSecondary, maxLines = 1)
        }
        // 时间 + 金额
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Replacing "T" with a space and keeping 16 characters turns an ISO-style timestamp
            // into date plus hours and minutes, dropping seconds. A null time shows as empty.
            Text((dto.createTime ?: "").replace("T", " ").take(16),
                Modifier.weight(1f), fontSize = 11.sp, color = YxjColor.textHint)
            val amt = dto.totalAmount
            // A positive amount wins. If the amount is null or 0.0 and priceMode is "QUOTE" in any
            // case, the card shows 待报价. Otherwise it shows a dash.
            Text(
                when {
                    (amt ?: 0.0) > 0 -> "¥${formatServiceMoney(amt)}"
                    dto.priceMode.equals("quote", ignoreCase = true) -> "待报价"
                    else -> "—"
                },
                fontSize = 15.sp, color = YxjColor.primary, fontWeight = FontWeight.Black,
            )
        }
    }
}

// Forced shows the full-screen spinner; otherwise failures go to the banner and the list stays
// visible.
internal suspend fun reloadOrders(
    all: MutableState<List<ServiceOrderDto>>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    refreshError: MutableState<String?>,
    forced: Boolean,
) {
    // Pre-increment, so the first call carries 1 and every later call a larger number.
    val token = ++requestToken.intValue
    // The forced path resets only the full-screen state; the other path clears only the banner
    // error and never touches loading.
    if (forced) {
        loading.value = true
        loadError.value = null
    } else {
        refreshError.value = null
    }
    try {
        // The await is where a newer reload can bump the counter before this one resumes.
        val resp = NetworkModule.serviceApi.mine()
        // A success clears both error messages, so one good response hides both the banner and the
        // error screen.
        if (isCurrentServiceRequest(token, requestToken.intValue)) {
            all.value = resp
            loadError.value = null
            refreshError.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (isCurrentServiceRequest(token, requestToken.intValue)) {
            // A null or blank exception message falls back to the default network hint.
            val message = e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
            if (forced) {
                loadError.value = message
            } else {
                refreshError.value = message
            }
        }
    } finally {
        // Only the forced call that set the spinner clears it, and only if its token still passes
        // the check.
        if (isCurrentServiceRequest(token, requestToken.intValue) && forced) loading.value = false
    }
}
