/*
 * Renders the home-visit service landing screen: a top bar with a link to the service order list,
 * a static banner, a category grid loaded from the network, and a static four-step flow row. A
 * LaunchedEffect keyed on retryKey fetches the categories, and each run takes a fresh request
 * token so that only the latest run writes cats, loadError and loading. The "选择服务" section shows
 * one of four states, checked in order: spinner, error with a retry button that bumps retryKey,
 * two-column grid, or an empty message. Tapping a card routes by the category's name.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceCategoryDto
import com.syrania.youxiaojiang.shop.data.model.formatServiceMoney
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException

/** 上门服务首页：选服务类型（接口加载）+ 服务流程。 */
@Composable
fun ServiceHomeScreen(nav: NavController) {
    // Starts empty, so the grid branch stays hidden until a load has returned a non-empty list.
    var cats by remember { mutableStateOf(listOf<ServiceCategoryDto>()) }
    // Starts true so the first frame shows the spinner rather than the "no services" message.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Each increment changes the LaunchedEffect key, which cancels any running load and starts a
    // new one.
    var retryKey by remember { mutableIntStateOf(0) }
    // Counts load attempts; each run compares the token it captured against this value before it
    // writes any state.
    var requestToken by remember { mutableIntStateOf(0) }
    LaunchedEffect(retryKey) {
        // Pre-increment, so the captured token equals the new counter value. For example, the
        // first run gets 1 and the run after one retry gets 2, so a late result from run 1 fails
        // the check and is dropped.
        val token = ++requestToken
        loading = true
        loadError = null
        try {
            val resp = NetworkModule.serviceApi.categories()
            // The list is only written while this run is still the latest; a stale response is
            // discarded.
            if (isCurrentServiceRequest(token, requestToken)) cats = resp
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or from leaving composition ends the
            // coroutine instead of being shown as a load error.
            throw e
        } catch (e: Throwable) {
            if (isCurrentServiceRequest(token, requestToken)) {
                // A null or blank exception message falls back to the generic network hint.
                loadError = e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
            }
        } finally {
            // This also runs on cancellation; the token check keeps a superseded run from clearing
            // the spinner of the run that replaced it.
            if (isCurrentServiceRequest(token, requestToken)) loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        ServiceTopBar("上门服务", nav) {
            Text("我的服务单",
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.15f))
                    .clickable { nav.navigate(Routes.SERVICE_ORDERS) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White, fontSize = 13.sp)
        }
        // weight(1f) gives the scrolling area the height left under the top bar; the bar itself
        // does not scroll.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {

            // 服务 Banner（渐变背景）
            Column(modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(YxjColor.primaryDark, YxjColor.primary)))
                .padding(horizontal = 20.dp, vertical = 18.dp)) {
                Text("平台审核师傅 · 上门服务", color = YxjColor.goldLight, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                Text("灶具安装 · 设备维修 · 旧桶回收 —— 固定价直接预约，报价类确认后施工",
                    color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("✓ 接单资格已审核", "✓ 价格方式明确", "✓ 完工再验收").forEach { tag ->
                        Box(modifier = Modifier.clip(RoundedCornerShape(20.dp))
                            .background(Color.White.copy(alpha = 0.16f))
                            .padding(horizontal = 10.dp, vertical = 4.dp)) {
                            Text(tag, color = Color.White, fontSize = 10.sp)
                        }
                    }
                }
            }

            SecTitle("选择服务")
            // Loading is checked before the error. Because each run resets loadError to null,
            // pressing retry shows the spinner instead of the old error.
            if (loading) {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(26.dp), color = YxjColor.primary, strokeWidth = 2.dp)
                }
            } else if (loadError != null) {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("服务品类加载失败", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // loadError is a delegated property, so it is not smart-cast here; the
                        // elvis fallback supplies the non-null String that Text needs.
                        Text(loadError ?: "请检查网络后重试", color = YxjColor.textHint, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "重新加载",
                            modifier = Modifier
                                .clip(RoundedCornerShape(18.dp))
                                .background(YxjColor.primary)
                                .clickable { retryKey++ }
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else if (cats.isNotEmpty()) {
                // 品类卡片网格（两列）
                Column(modifier = Modifier.padding(horizontal = 12.dp)) {
                    // Pairs the categories into rows. For example, 5 categories give rows of 2, 2
                    // and 1.
                    cats.chunked(2).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            row.forEach { dto ->
                                Box(modifier = Modifier.weight(1f).padding(4.dp)) {
                                    ServiceCatCard(dto) {
                                        // 名称含「回收」的品类进旧桶回收页，其余进服务下单页
                                        if (dto.name.orEmpty().contains("回收")) {
                                            nav.navigate("bucket_recycle")
                                        } else {
                                            // A category with a null id is sent with categoryId=0
                                            // in the route.
                                            nav.navigate("service_create?categoryId=${dto.id ?: 0L}")
                                        }
                                    }
                                }
                            }
                            // A last row with one card gets a weighted spacer, so the card keeps
                            // half the width instead of stretching across the whole row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("当前暂无可预约的服务", color = YxjColor.textHint, fontSize = 13.sp)
                }
            }

            // 服务流程
            SecTitle("服务流程")
            // Each FlowStep is weighted equally and the arrows take only their own width, so the
            // four steps split the space evenly between the arrows.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween) {
                FlowStep("1", "在线报修", "选品类填需求")
                FlowArrow()
                FlowStep("2", "师傅接单", "就近派单")
                FlowArrow()
                FlowStep("3", "上门服务", "核价·施工")
                FlowArrow()
                FlowStep("4", "验收付款", "验收后付款")
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws one category card. A blank or null icon falls back to a tool emoji, and a null name or
 * subtitle shows as empty text. The name is clipped to one line and the subtitle to two. The
 * footer shows the price label, and the response-time hint appears only when slaMinutes is
 * non-null. The whole card is clickable and calls onClick.
 */
@Composable
private fun ServiceCatCard(dto: ServiceCategoryDto, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp)).background(YxjColor.bgPaper)
        .border(1.dp, YxjColor.stroke.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
        .clickable { onClick() }
        .padding(16.dp)) {
        Box(modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(Color.White, YxjColor.bgPaperAlt)))
            .border(1.dp, YxjColor.stroke.copy(alpha = 0.6f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center) {
            Text(dto.icon?.takeIf { it.isNotBlank() } ?: "🛠️", fontSize = 26.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text(dto.name ?: "", color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(dto.subtitle ?: "", color = YxjColor.textHint, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 2)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a priceMode equal to "quote" (ignoring case) shows the on-site quote label; any
            // other value, including null, is shown as a fixed price formatted from basePrice.
            val priceText = if ("quote".equals(dto.priceMode, ignoreCase = true)) "上门报价"
                else "¥${formatServiceMoney(dto.basePrice)} 固定价"
            Text(priceText, color = YxjColor.primary, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            dto.slaMinutes?.let {
                Text("预计${it}分钟响应", color = YxjColor.textHint, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Declared on RowScope so it can use weight(1f) and take an equal share of the flow row.
 */
@Composable
private fun RowScope.FlowStep(n: String, name: String, desc: String) {
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        // A corner size of 50 percent turns the 34dp box into a circle behind the step number.
        Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(50))
            .background(Brush.linearGradient(listOf(YxjColor.error, YxjColor.primaryDark))),
            contentAlignment = Alignment.Center) {
            Text(n, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(6.dp))
        Text(name, color = YxjColor.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(desc, color = YxjColor.textHint, fontSize = 9.sp, maxLines = 1)
    }
}

/**
 * A single gold chevron placed between flow steps; the 6dp top padding moves it down beside the
 * step circles.
 */
@Composable
private fun FlowArrow() {
    Text("›", modifier = Modifier.padding(top = 6.dp), color = YxjColor.gold, fontSize = 18.sp)
}

/**
 * Public section header: a 4x16dp primary-colored bar followed by bold title text, with 20dp of
 * space above and 10dp below.
 */
@Composable
fun SecTitle(text: String) {
    Row(modifier = Modifier.fillMaxWidth()
        .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(width = 4.dp, height = 16.dp)
            .clip(RoundedCornerShape(2.dp)).background(YxjColor.primary))
        Spacer(Modifier.width(8.dp))
        Text(text, color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}

/** 只有最新一次请求的结果才写回界面状态。 */
fun isCurrentServiceRequest(requestToken: Int, currentToken: Int): Boolean = requestToken == currentToken

/**
 * Returns true when a spinner is requested or no current data exists. For example, (false, true)
 * gives false and (false, false) gives true.
 */
fun shouldBlockForServiceLoad(showLoading: Boolean, hasCurrentData: Boolean): Boolean = showLoading || !hasCurrentData
