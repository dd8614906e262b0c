/*
 * Turns service-order status codes into Chinese labels, subtitles, a progress step index and a
 * theme color, and draws the shared back-arrow top bar. Each lookup first passes the raw status
 * through serviceStatusKey, so trimming, lowercasing and the "cancelled" spelling are handled in
 * one place. The text maps, step mapping and color choice all key on that normalized code.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * 服务单共用 = 统一状态表 + 状态文案/颜色 + 步骤映射 + 顶栏。
 * 统一状态机：created dispatching accepted on_the_way arrived servicing quoted to_accept done canceled
 */

// code → 文案（统一，注释里也用这套词）
val SVC_STATUS_TEXT = mapOf(
    "created" to "待派单", "dispatching" to "派单中", "accepted" to "师傅已接单",
    "on_the_way" to "师傅在路上", "arrived" to "师傅已到达", "servicing" to "上门服务中",
    "quoted" to "待确认报价", "to_accept" to "待验收", "done" to "服务已完成",
    "canceled" to "已取消"
)
val SVC_STATUS_SUB = mapOf(
    "created" to "已提交，正在为您匹配师傅", "dispatching" to "已进入师傅抢单大厅，请稍候",
    "accepted" to "师傅已接单，将按预约时间上门", "on_the_way" to "师傅正在赶来的路上",
    "arrived" to "师傅已到达现场", "servicing" to "师傅正在为您服务",
    "quoted" to "师傅已给出报价，请确认后继续作业", "to_accept" to "服务已完成，请验收",
    "done" to "感谢使用，欢迎再次预约", "canceled" to "该服务单已取消"
)

/** 兼容 canceled / cancelled */
fun serviceStatusKey(status: String?): String {
    // Null becomes the empty string, which matches no key. For example, " Cancelled " becomes
    // "cancelled" and is then mapped to "canceled" on the next line.
    val s = (status?.trim()?.lowercase().orEmpty())
    return if (s == "cancelled") "canceled" else s
}

/** → 4 步进度下标；未知状态为 -1 */
fun svcStep(status: String?): Int = when (serviceStatusKey(status)) {
    "created", "dispatching" -> 0
    "accepted" -> 1
    "on_the_way", "arrived" -> 2
    "servicing", "quoted" -> 3
    "to_accept", "done" -> 4
    else -> -1
}

/**
 * An unknown code falls back to the raw status exactly as passed, untrimmed and with its original
 * case. A null status yields "".
 */
fun svcStatusText(status: String?): String =
    SVC_STATUS_TEXT[serviceStatusKey(status)] ?: (status ?: "")

/**
 * Unlike svcStatusText, an unknown code gives an empty subtitle rather than echoing the input.
 */
fun svcStatusSub(status: String?): String =
    SVC_STATUS_SUB[serviceStatusKey(status)] ?: ""

/** 状态聚合色：primary 进行中 / gold 待用户动作 / success 完成 / textHint 已取消 */
fun svcStatusColor(status: String?): Color = when (serviceStatusKey(status)) {
    "to_accept", "quoted" -> YxjColor.gold
    "done" -> YxjColor.success
    "canceled" -> YxjColor.textHint
    else -> YxjColor.primary
}

/** 顶栏：返回键 + 标题 + 可选右侧插槽。padding 自带 */
@Composable
fun ServiceTopBar(title: String, nav: NavController, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(YxjColor.bgDark, YxjColor.primaryDark)))
            .padding(start = 6.dp, end = 12.dp, top = 34.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer 6dp padding lies outside the clickable area, while the inner 6dp enlarges the
        // touch target around the 22dp icon. A tap pops the navigation back stack.
        Box(
            Modifier.padding(6.dp)
                .clickable { nav.popBackStack() }.padding(6.dp)
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp), Color.White)
        }
        // weight(1f) lets the title take all the remaining width, which pushes the trailing slot
        // to the right edge.
        Text(
            title, Modifier.weight(1f),
            color = YxjColor.goldLight, fontSize = 18.sp, fontWeight = FontWeight.Black
        )
        // When trailing is null, nothing is drawn after the title.
        trailing?.invoke()
    }
}
