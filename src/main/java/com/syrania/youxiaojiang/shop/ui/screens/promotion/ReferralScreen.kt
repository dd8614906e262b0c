/*
 * Shows the referral page. On entry it loads the user's invite code, referral stats and invite
 * history from yxjP3Api, showing a spinner until the load ends. Then a scrolling body shows an
 * invite card with copy and share actions, a stats row, the history list and the rule text. Load
 * results and the error message are kept in remembered MutableStates inside ReferralScreen, and
 * the private sub-composables only receive data and callbacks. A one-second tick counter is passed
 * into InviteCodeCard as a remember key, so the remaining-time text is recomputed each second by
 * computeExpireText, which in turn uses parseExpireTime.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.Referral
import com.syrania.youxiaojiang.shop.data.model.ReferralCode
import com.syrania.youxiaojiang.shop.data.model.ReferralStats
import com.syrania.youxiaojiang.shop.ui.configText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 推荐有礼 (邀请码).
 */

private val InviteGold = Color(0xFFF59E0B)
/**
 * InviteGold and InviteDeep are used for the header and card gradients, the spinner, the
 * highlighted reward total and the "rewarded" status tag.
 */
private val InviteDeep = Color(0xFFD97706)

/**
 * nav is used only to pop the back stack from the header arrow.
 */
@Composable
fun ReferralScreen(nav: NavController) {
    val context = LocalContext.current

    // loadingState starts as true, so the very first frame already shows the spinner rather than
    // an empty body before reload runs.
    val loadingState = remember { mutableStateOf(true) }
    val loadErrState = remember { mutableStateOf<String?>(null) }
    val codeState = remember { mutableStateOf<ReferralCode?>(null) }
    val statsState = remember { mutableStateOf<ReferralStats?>(null) }
    val historyState = remember { mutableStateOf<List<Referral>>(emptyList()) }

    // The tick's value is never displayed. It only changes once a second so that InviteCodeCard's
    // remember key differs and the expiry text is recomputed.
    val nowTickState = remember { mutableIntStateOf(0) }

    // The three requests run one after another inside a single try. If one throws, the rest are
    // skipped: a failure in referralStats leaves the code set but stats null and history at its
    // previous value. The finally block clears loading on both success and failure, so the spinner
    // cannot stay up after an error.
    suspend fun reload() {
        loadingState.value = true; loadErrState.value = null
        try {
            codeState.value = NetworkModule.yxjP3Api.myReferralCode()
            statsState.value = NetworkModule.yxjP3Api.referralStats()
            historyState.value = NetworkModule.yxjP3Api.referralHistory()
        } catch (e: Throwable) {
            // Only the message is kept. It is shown under the invite card when no code loaded, and
            // in place of the empty invite record.
            loadErrState.value = e.message ?: "加载失败"
        } finally {
            loadingState.value = false
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition, so reload is called only on entry and the spinner appears only for that first
    // load.
    LaunchedEffect(Unit) {
        reload()
    }
    // 每 1 s 刷一次 tick 让倒计时跳
    LaunchedEffect(Unit) {
        // The loop has no exit condition. It stops only when the screen leaves composition and the
        // coroutine is cancelled at delay. It ticks even when no invite card is shown.
        while (true) {
            delay(1000)
            nowTickState.intValue++
        }
    }

    // The header keeps its natural height, and the body below takes the rest of the column through
    // weight(1f), both for the spinner and for the scrolling content.
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // Header
        Box(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(InviteGold, InviteDeep)))
                .padding(start = 12.dp, end = 12.dp, top = 32.dp, bottom = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                    tint = Color.White,
                    modifier = Modifier.size(24.dp).clickable { nav.popBackStack() },
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    // The title comes from configText under the given key, with the literal as the
                    // fallback text.
                    Text(
                        configText("yxjAppReferralTitle", "🎁 推荐有礼"),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "邀请同行注册并完成首单，邀请人可获得奖励",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        if (loadingState.value) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = InviteGold)
            }
        } else {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                // ===== 邀请码卡 =====
                val code = codeState.value
                // The card needs a loaded code. The inline error appears only when the code is
                // missing and an error was recorded. If the code loaded but a later request
                // failed, the error shows only in the history placeholder below.
                if (code != null) {
                    InviteCodeCard(
                        code = code,
                        tick = nowTickState.intValue,
                        onCopy = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("invite", code.inviteCode))
                            Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                        },
                        onShare = {
                            runCatching {
                                // Each placeholder is replaced once. The amount uses "%.2f" with
                                // the default locale, so a rewardAmount of 5 becomes "5.00", and
                                // the decimal separator follows the device locale.
                                val tpl =
                                    "我在油小将下单厨房燃料。使用邀请码 {code} 注册并完成首单后，邀请人可获得 ¥{amount} 奖励。\n{url}"
                                val msg = tpl
                                    .replace("{code}", code.inviteCode)
                                    .replace("{amount}", "%.2f".format(code.rewardAmount.toDouble()))
                                    .replace("{url}", code.shareUrl)
                                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick
                                // any app that accepts shared text. runCatching discards any
                                // exception while building or starting it, so a failed share shows
                                // no message.
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, msg)
                                    putExtra(Intent.EXTRA_SUBJECT, "油小将邀请你")
                                }
                                context.startActivity(Intent.createChooser(intent, "分享给好友"))
                            }
                        },
                    )
                } else if (loadErrState.value != null) {
                    // The error text is only reached when codeState is null, so it never appears
                    // alongside the card.
                    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.TopStart) {
                        Text("加载失败: ${loadErrState.value}", color = YxjColor.hot, fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(12.dp))

                // ===== 统计行 =====
                val stats = statsState.value
                // The stats row is left out entirely when referralStats did not load, leaving only
                // the surrounding spacers.
                if (stats != null) {
                    ReferralStatsRow(stats)
                }

                Spacer(Modifier.height(12.dp))

                // ===== 邀请记录 =====
                Text(
                    "📜 邀请记录",
                    color = YxjColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 4.dp, bottom = 6.dp),
                )
                val history = historyState.value
                // An empty list covers both "no invites yet" and "load failed before history
                // arrived". The placeholder text tells these apart through loadErrState.
                if (history.isEmpty()) {
                    Box(
                        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White).padding(20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A failed load is told as such, not as an empty record.
                        Text(loadErrState.value?.let { "加载失败: $it" } ?: "暂无邀请记录, 快分享邀请码吧!", color = YxjColor.textHint, fontSize = 12.sp)
                    }
                } else {
                    Column(
                        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White),
                    ) {
                        // A divider goes only between rows. For three entries, dividers follow
                        // indices 0 and 1, so the last row has none.
                        history.forEachIndexed { idx, r ->
                            ReferralHistoryRow(r)
                            if (idx < history.size - 1) {
                                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 邀请规则
                Column(
                    Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(YxjColor.bgPaperWarm)
                        .padding(12.dp),
                ) {
                    Text(
                        configText("yxjAppReferralRuleTitle", "📌 邀请规则"),
                        color = YxjColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The rule title is always shown, but the rule sentence needs the reward
                    // amount and is skipped when no code loaded.
                    val c = codeState.value
                    if (c != null) {
                        val ruleTpl = "受邀同行注册并完成首单后，你可获得 ¥{amount} 奖励；邀请码有效期以页面显示为准，奖励到账后计入余额。"
                        val rule = ruleTpl.replace("{amount}", "%.2f".format(c.rewardAmount.toDouble()))
                        Text(rule, color = YxjColor.textSecondary, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ---------- 子组件 ----------

@Composable
private fun InviteCodeCard(
    code: ReferralCode,
    tick: Int,
    onCopy: () -> Unit,
    onShare: () -> Unit,
) {
    // Keying on tick as well as expireAt makes the text recomputed once a second. With expireAt
    // alone the countdown would stay at its first value.
    val expireText = remember(code.expireAt, tick) { computeExpireText(code.expireAt) }
    Box(
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(InviteGold, InviteDeep)))
            .padding(20.dp),
    ) {
        Column {
            Text(
                "邀请同行，首单完成后你得 ¥{amount}".replace("{amount}", "%.2f".format(code.rewardAmount.toDouble())),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            // The whole translucent pill is the copy target, not just the "复制" label.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.18f)).clickable { onCopy() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("邀请码  ", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                    Text(
                        code.inviteCode,
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    Text("📋 复制", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("⏰ 有效期至: $expireText", color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            // Tapping the white pill calls onShare, which opens the system chooser built in
            // ReferralScreen.
            Box(
                Modifier.fillMaxWidth().height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White).clickable { onShare() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "📤 立即分享 / 海报",
                    color = InviteDeep,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun ReferralStatsRow(stats: ReferralStats) {
    // Four StatsItems share the width equally through weight(1f), with three fixed-height dividers
    // between them.
    Row(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatsItem(stats.totalInvited.toString(), "总邀请", Modifier.weight(1f))
        VerticalDivider()
        StatsItem(stats.registered.toString(), "已注册", Modifier.weight(1f))
        VerticalDivider()
        StatsItem(stats.ordered.toString(), "已下单", Modifier.weight(1f))
        VerticalDivider()
        // The reward total is formatted like the other amounts, so 12.5 becomes "¥12.50", and it
        // is the only item drawn in the highlight colour.
        StatsItem(
            "¥%.2f".format(stats.totalReward.toDouble()),
            "累计获得",
            Modifier.weight(1f),
            highlight = true,
        )
    }
}

/**
 * highlight switches only the value's colour. The label below always uses the secondary text
 * colour.
 */
@Composable
private fun StatsItem(value: String, label: String, modifier: Modifier = Modifier, highlight: Boolean = false) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = if (highlight) InviteDeep else YxjColor.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        Text(label, color = YxjColor.textSecondary, fontSize = 11.sp)
    }
}

/**
 * The divider has a fixed 32dp height and does not stretch to the row, which is why the stats row
 * aligns items to the top.
 */
@Composable
private fun VerticalDivider() {
    Box(Modifier.width(0.5.dp).height(32.dp).background(YxjColor.divider))
}

@Composable
private fun ReferralHistoryRow(r: Referral) {
    // Status matching ignores case, so "Rewarded" and "rewarded" map alike. Any other status is
    // shown as its raw text in the secondary colour.
    val (statusLabel, statusColor) = when (r.status.lowercase()) {
        "pending" -> "待注册" to YxjColor.textHint
        "registered" -> "已注册" to YxjColor.info
        "ordered" -> "已下单" to YxjColor.success
        "rewarded" -> "已发奖" to InviteDeep
        "expired" -> "已过期" to YxjColor.textHint
        else -> r.status to YxjColor.textSecondary
    }
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "邀请码 ${r.inviteCode}",
                    color = YxjColor.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(statusColor.copy(alpha = 0.12f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(statusLabel, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(4.dp))
            // A null phone is shown as a dash, so the line is never blank.
            Text("被邀请人: ${r.inviteePhone ?: "—"}", color = YxjColor.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(2.dp))
            // registeredAt is preferred over createTime. Replacing 'T' and keeping 16 characters
            // turns ISO-like text into "yyyy-MM-dd HH:mm", dropping seconds and any zone. When
            // both are null, tShow is empty and the time line is hidden.
            val t = r.registeredAt ?: r.createTime
            val tShow = t?.replace('T', ' ')?.take(16) ?: ""
            if (tShow.isNotBlank()) {
                Text(tShow, color = YxjColor.textHint, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The amount is always shown with a plus sign, but it is coloured as earned only for the
        // "rewarded" status. Every other status shows it greyed.
        Text(
            "+¥%.2f".format(r.rewardAmount.toDouble()),
            color = if (r.status.lowercase() == "rewarded") InviteDeep else YxjColor.textHint,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A null or blank expiry means the code has no limit. Otherwise the text is either "已过期" or a
 * countdown from now, down to whole minutes.
 */
private fun computeExpireText(expireAt: String?): String {
    if (expireAt.isNullOrBlank()) return "长期有效"
    return try {
        val ms = parseExpireTime(expireAt) - System.currentTimeMillis()
        if (ms <= 0) "已过期"
        else {
            // The day length of 86,400,000 fits in Int, and ms is Long, so the arithmetic is done
            // in Long. For ms = 90,061,000: d = 1 and h = 3,661,000 / 3,600,000 = 1, giving "1 天 1
            // 小时". For ms = 5,400,000: d = 0, h = 1 and m = 1,800,000 / 60,000 = 30, giving "1 小时
            // 30 分钟".
            val d = ms / (24 * 3600 * 1000)
            val h = (ms % (24 * 3600 * 1000)) / (3600 * 1000)
            val m = (ms % (3600 * 1000)) / (60 * 1000)
            if (d > 0) "$d 天 $h 小时" else "$h 小时 $m 分钟"
        }
    } catch (_: Throwable) { "有效期内" }
}

internal fun parseExpireTime(s: String): Long {
    // Makes ISO-style text fit the patterns below. 'T' becomes a space and fractional seconds are
    // dropped. A zone marker or offset ('Z', +08:00) is read as given by the first pattern; text
    // without one is cut to 19 characters and read in the device's default time zone.
    val zoned = s.replace('T', ' ').replace(Regex("\\.\\d+"), "")
    val normalized = zoned.replace("Z", "").take(19)
    // The list runs from most to least specific. SimpleDateFormat.parse(String) reads from the
    // start and ignores trailing text, so a date-only value fails the first three patterns and is
    // read by the last one as midnight local time.
    val formats = listOf("yyyy-MM-dd HH:mm:ssX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
    for (f in formats) {
        try {
            // A new formatter is made for each attempt, so no SimpleDateFormat instance is shared.
            // These formatters are lenient by default, so out-of-range fields roll over instead of
            // failing.
            val sdf = SimpleDateFormat(f, Locale.getDefault())
            return sdf.parse(if (f.endsWith("X")) zoned else normalized)?.time ?: 0L
        } catch (_: Throwable) {}
    }
    // When no pattern parses, 0 is returned. computeExpireText then sees a negative difference and
    // shows "已过期".
    return 0L
}
