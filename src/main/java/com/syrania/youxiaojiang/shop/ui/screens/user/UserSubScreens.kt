/*
 * Holds the account-related sub screens: the profile view, the member center, the coupon list with
 * its card, and the settings page with its password, phone-binding and account-disable dialogs.
 * Each screen keeps its own Compose state and loads its data once on entry with a LaunchedEffect.
 * Settings work goes through small top-level helpers. A dialog's confirm button passes the current
 * field values and setter lambdas into these helpers. The helpers validate first, then flip a
 * saving flag and call the API in the screen's coroutine scope. They report the outcome with a
 * Toast, and after phone rebinding or disabling they clear the session and reset navigation to the
 * login route.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.validatedPublicHttpsUrl
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.LocalAppUpdateRequester
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import com.syrania.youxiaojiang.shop.util.PushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Profile edit screen: a header bar, then a scrolling body holding an avatar and the nickname and phone rows.
@Composable
fun ProfileEditScreen(nav: NavController) {
    // Full-screen column on the page background: a fixed header, then a body given the remaining
    // height by weight so only the body scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow pops one entry off the nav back stack; the padding comes after
            // clickable, so the touch area includes the 8dp padding.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .clickable { nav.popBackStack() }
                    .padding(8.dp)
            )
            Text("个人资料", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // weight(1f) sizes this column to the height left under the header, which gives
        // verticalScroll a bounded viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // avatar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A 78dp circle filled with a radial gradient from the light to the main
                    // primary color, with a glyph centered on it as a fixed avatar.
                    Box(
                        modifier = Modifier
                            .size(78.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(YxjColor.primaryLight, YxjColor.primary)
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("🐉", fontSize = 36.sp)
                    }
                }
            }

            // Separates the avatar block from the field block with an 8dp strip of page
            // background.
            Spacer(Modifier.height(8.dp))

            // fields
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                // A null nickname becomes an empty string, so the row shows its placeholder;
                // clickable only adds the trailing arrow, because no click handler is passed.
                ProfileRow("昵称", TokenStore.nickname ?: "", placeholder = "未设置", clickable = true)
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // Same rule for the phone: a null value is shown as the "not bound" placeholder.
                ProfileRow("手机号", TokenStore.phone ?: "", placeholder = "未绑定", clickable = true)
            }
        }
    }
}

/**
 * Draws a label, its value or a placeholder, and an optional arrow in one row; onChange is
 * accepted but this body never calls it.
 */
@Composable
private fun ProfileRow(label: String, value: String, placeholder: String, clickable: Boolean, onChange: ((String) -> Unit)? = null) {
    // The displayed text is seeded from value when the row first enters composition and is then
    // held by remember.
    var text by remember { mutableStateOf(value) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 60dp label width lines up the value column across stacked rows.
        Text(label, color = YxjColor.textSecondary, fontSize = 14.sp, modifier = Modifier.width(60.dp))
        Spacer(Modifier.width(8.dp))
        // An empty text shows the placeholder in the hint color. For example, a null nickname
        // gives "" and the row shows the placeholder in grey instead of blank space.
        Text(
            text.ifEmpty { placeholder },
            color = if (text.isEmpty()) YxjColor.textHint else YxjColor.textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        // The arrow is purely visual; the Row itself has no clickable modifier.
        if (clickable) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = YxjColor.textHint, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * Member center: shows the user's name, an optional level badge and the points balance, filled in
 * by one membership request.
 */
@Composable
fun MemberCenterScreen(nav: NavController) {
    // points and levelName stay null until the request succeeds; null drives the fallback text and
    // hides the badge.
    val points = remember { mutableStateOf<Int?>(null) }
    val levelName = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once each time this screen enters composition and is
    // cancelled if it leaves.
    LaunchedEffect(Unit) {
        // runCatching absorbs network errors and a failed cast of a non-map response alike; on any
        // failure both states stay null.
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val raw = NetworkModule.orderApi.myMembership() as Map<String, Any?>
            // The payload may be wrapped in "data"; otherwise the response itself is used
            val data = (raw["data"] as? Map<String, Any?>) ?: raw
            // Any Number is accepted and truncated to Int, so 120.0 becomes 120; a missing or
            // non-numeric value leaves points null.
            points.value = (data["points"] as? Number)?.toInt()
            levelName.value = data["levelName"] as? String
        }
    }

    // Same layout pattern as the other screens: a gradient header, then a weighted scrolling body.
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp)
            )
            Text(
                "会员中心",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The body takes the remaining height and scrolls, holding the points card and the
        // benefits block.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 用户信息头部 + 积分卡片
            Column(
                modifier = Modifier.padding(12.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd))
                    )
                    .padding(18.dp)
            ) {
                // The name and the level badge sit on one row, centered vertically against each
                // other.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back from nickname to phone to a fixed member label; only null
                    // triggers a fallback, so an empty nickname is shown as empty.
                    Text(
                        TokenStore.nickname ?: TokenStore.phone ?: "油小将会员",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The translucent badge is composed only when a level name arrived.
                    levelName.value?.let { lv ->
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.25f))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        ) {
                            Text(
                                lv,
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // let returns the Row's Unit, which is non-null, so the elvis branch runs only
                // when points is null. That covers both the loading period and a failed request.
                points.value?.let { pt ->
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The label and the number are bottom-aligned so the small caption sits on
                        // the baseline side of the large figure.
                        Text(
                            "当前积分 ",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 12.sp
                        )
                        Text(
                            pt.toString(),
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } ?: Text(
                    "暂时无法读取会员信息",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 11.sp
                )
            }

            // Section title for benefits; its content below is static.
            Text(
                "🎁 会员权益",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = YxjColor.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A white rounded card inset 12dp horizontally, the same style as the settings groups.
            Column(
                modifier = Modifier.padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp)
            ) {
                // Static text; no benefit data is loaded by this screen.
                Text("暂无已生效会员权益", color = YxjColor.textSecondary, fontSize = 13.sp)
            }
            // Bottom spacing so the last card is not flush with the screen edge when scrolled.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Coupon list: loads the user's coupons and shows a spinner, the list, or an empty or error
 * message with retry.
 */
@Composable
fun CouponScreen(nav: NavController) {
    // Coupons are kept as raw maps; CouponCard reads the fields by key.
    var coupons by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of a brief empty message.
    var loading by remember { mutableStateOf(true) }
    // Non-null only after a failed load; it selects the error text and shows the retry button.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumping this integer is the only way to reload, because the LaunchedEffect below is keyed on
    // it.
    var reloadKey by remember { mutableIntStateOf(0) }

    // 每次 reloadKey 变化都重新加载
    LaunchedEffect(reloadKey) {
        // Each run resets loading and the error before the request, so a retry shows the spinner
        // again.
        loading = true
        loadError = null
        // On failure the list is cleared and the exception message, or a default, is kept for
        // display.
        runCatching { NetworkModule.orderApi.myCoupons() }
            .onSuccess { coupons = it }
            .onFailure { coupons = emptyList(); loadError = it.message ?: "加载失败" }
        // Runs after either branch, so the spinner always ends once the request settles. A new
        // reloadKey cancels an in-flight run before it gets here.
        loading = false
    }

    // The header stays fixed; the content below switches on loading, on data, and on the empty or
    // error case.
    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(modifier = Modifier.fillMaxWidth().background(YxjColor.primary)
            .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                tint = Color.White)
            Text("我的优惠券", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // The loading check comes first, so stale coupons are hidden while a retry is in progress.
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
        } else if (coupons.isNotEmpty()) {
            // weight(1f) makes the lazy list fill the height under the header.
            LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                // CouponCard reads the fields coupons/mine-detail sends (couponName, type, offAmount,
                // discountRate, minAmount, expireTime).
                val couponItem = CouponItemContent(coupons)
                // One lazy item per index in coupons; each item is drawn by calling couponItem's
                // invoke with that index in the item scope.
                items(coupons.size) { index -> with(couponItem) { invoke(index) } }
            }
        } else {
            // Covers both an empty successful result and a failure; only a failure gets the retry
            // button.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The error message wins over the "no usable coupons" text when both could apply.
                Text(loadError ?: "暂无可使用的优惠券", color = YxjColor.textSecondary, fontSize = 13.sp)
                if (loadError != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // Incrementing reloadKey restarts the LaunchedEffect, which performs the whole
                    // load again.
                    TextButton(onClick = { reloadKey++ }) { Text("重试") }
                }
            }
        }
    }
}

// Reads a coupon's fields and draws its value, conditions, expiry and use note.
@Composable
internal fun CouponCard(coupon: Map<String, Any?>) {
    // A missing, null or blank name falls back to the generic coupon label.
    val couponName = coupon["couponName"]?.toString()?.ifBlank { "优惠券" } ?: "优惠券"
    // type selects the headline and condition wording; unknown or missing types use the generic
    // texts.
    val type = coupon["type"]?.toString()
    // Amounts must be finite and not negative, or they are treated as absent; NaN or -5 both
    // become null.
    val offAmount = (coupon["offAmount"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0 }
    val minAmount = (coupon["minAmount"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0 }
    // The discount rate must lie in (0, 1]; 0.85 passes, while 0 or 8.5 become null, so a rate on
    // a 0–10 scale is not accepted.
    val discountRate = (coupon["discountRate"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 1 }
    // Blank becomes null, which hides the expiry line. 'T' turns into a space and 16 characters
    // are kept, so a yyyy-MM-ddTHH:mm:ss value is shown as yyyy-MM-dd HH:mm.
    val expireTime = coupon["expireTime"]?.toString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.replace('T', ' ')
        ?.take(16)

    // Headline: a discount shows rate times 10 with one decimal (0.85 gives "8.5折"). Otherwise a
    // present offAmount shows whole yuan with %.0f (19.5 gives "¥20"). With neither, a generic
    // word is shown.
    val rightBlock = when {
        type == "discount" && discountRate != null -> "%.1f折".format(discountRate * 10)
        offAmount != null -> "¥%.0f".format(offAmount)
        else -> "优惠"
    }
    // Condition text: full_off needs both amounts (100 and 20 give "满¥100减¥20"), no_threshold
    // needs offAmount, and discount needs the rate. Any missing piece falls back to the "see
    // checkout" note.
    val condition = when {
        type == "full_off" && minAmount != null && offAmount != null -> "满¥%.0f减¥%.0f".format(minAmount, offAmount)
        type == "no_threshold" && offAmount != null -> "无门槛减¥%.0f".format(offAmount)
        type == "discount" && discountRate != null -> "结算时按%.1f折生效".format(discountRate * 10)
        else -> "具体优惠以结算页为准"
    }

    // A fixed 116dp height with one rounded clip over both halves, so the gradient panel and the
    // white panel share the card's corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(116.dp)
            .clip(RoundedCornerShape(10.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed-width 100dp gradient panel on the left holds the headline value, and
        // fillMaxHeight stretches it to the card height.
        Box(
            modifier = Modifier
                .width(100.dp)
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        listOf(YxjColor.gradStart, YxjColor.gradEnd)
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(rightBlock, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("优惠券", color = Color.White.copy(alpha = 0.85f), fontSize = 10.sp)
            }
        }
        // The detail column takes the remaining width and is centered vertically within the fixed
        // height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color.White)
                .padding(14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(couponName, color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(condition, color = YxjColor.textSecondary, fontSize = 11.sp)
            // The expiry line and its spacer are composed only when a usable expireTime survived
            // the trimming above.
            if (expireTime != null) {
                Spacer(Modifier.height(3.dp))
                Text("有效期至 $expireTime", color = YxjColor.textHint, fontSize = 10.sp)
            }
            Spacer(Modifier.height(8.dp))
            // A static pill telling the user the coupon is chosen at checkout; it has no click
            // action.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(YxjColor.primary)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("结算时选择", color = Color.White, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Validates and normalizes the phone-binding inputs, returning the request body or throwing
 * IllegalArgumentException whose message is a user-facing hint.
 */
fun buildBindPhoneRequest(
    phone: String,
    code: String,
    currentPassword: String,
): Map<String, String> {
    // Phone and code are trimmed, but the password is kept exactly as typed.
    val normalizedPhone = phone.trim()
    val normalizedCode = code.trim()
    // The phone must be 11 digits, starting with 1 and then a digit from 3 to 9; any string
    // beginning "12" is rejected, as is any surrounding text left after trimming.
    require(Regex("^1[3-9]\\d{9}$").matches(normalizedPhone)) { "请填写正确手机号" }
    // The code must be 4 to 6 characters, each a digit, so "12a4" and "1234567" both fail.
    require(normalizedCode.length in 4..6 && normalizedCode.all { it.isDigit() }) { "请填写正确验证码" }
    require(currentPassword.isNotBlank()) { "请输入当前登录密码" }
    // Checked after the blank check, so an empty password reports "please enter" and not "too
    // long".
    require(currentPassword.length <= 128) { "当前密码过长" }
    return mapOf(
        "phone" to normalizedPhone,
        "code" to normalizedCode,
        "currentPassword" to currentPassword,
    )
}

/**
 * 设置 — 用户协议 / 隐私政策 / 检查更新 / 版本号
 */
@Composable
fun SettingsImpl(nav: NavController) {
    // The Context is used for Toasts, for the system settings intents and for opening legal links.
    val ctx = LocalContext.current
    // Coroutines launched here are cancelled when SettingsImpl leaves composition, which also
    // stops a running SMS countdown.
    val scope = rememberCoroutineScope()
    // 通过 LocalAppUpdateRequester 触发更新检查
    val requestUpdateCheck = LocalAppUpdateRequester.current
    // 设置 / 修改密码 Dialog 状态
    var showPwdDialog by remember { mutableStateOf(false) }
    // Reset to "" each time the dialog is opened from its row, so a previous entry never carries
    // over.
    var newPwd by remember { mutableStateOf("") }
    var pwdSaving by remember { mutableStateOf(false) }
    // 换绑手机 Dialog 状态:短信验证码 + 当前密码
    var showBindDialog by remember { mutableStateOf(false) }
    // Pre-filled from the stored phone with only its digits kept, capped at 11; a stored value
    // with 13 digits keeps the first 11.
    var bindPhone by remember { mutableStateOf((TokenStore.phone ?: "").filter { it.isDigit() }.take(11)) }
    var bindCode by remember { mutableStateOf("") }
    var bindPassword by remember { mutableStateOf("") }
    // Seconds left before a code can be resent; 0 means the send button may be enabled.
    var bindCountdown by remember { mutableIntStateOf(0) }
    var bindSaving by remember { mutableStateOf(false) }
    // True only while the code request is in flight; together with bindSaving it locks the dialog.
    var bindSending by remember { mutableStateOf(false) }
    // 注销账户 Dialog 状态
    var showDisableDialog by remember { mutableStateOf(false) }
    var disablePassword by remember { mutableStateOf("") }
    var disableSaving by remember { mutableStateOf(false) }
    // 用户协议 / 隐私政策 URL 从 clientConfig 读取;失败时保持空表
    var legalConfig by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Loads the legal URLs once; on failure the map stays empty, so later taps take openLegal's
    // "cannot open" path.
    LaunchedEffect(Unit) {
        runCatching { NetworkModule.publicApi.clientConfig() }
            .onSuccess { legalConfig = it }
    }
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                tint = Color.White,
            )
            Text("设置", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The settings body scrolls under the fixed header and is grouped into message, security
        // and about sections.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 推送通知:跳转系统 App 通知设置页
            SectionLabel("消息设置")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                // openNotificationSettings reports success as a Boolean; false shows a Toast
                // instead of failing silently.
                NavItem("推送通知（系统设置）") {
                    if (!PushManager.openNotificationSettings(ctx)) {
                        Toast.makeText(ctx, "无法打开系统通知设置", Toast.LENGTH_SHORT).show()
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // 跳转通知通道的声音与振动设置页
                NavItem("通知声音与振动（系统设置）") {
                    // Same pattern for the notification sound and vibration page.
                    if (!PushManager.openChannelSoundSettings(ctx)) {
                        Toast.makeText(ctx, "无法打开通知声音设置", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            SectionLabel("账户安全")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                // Clears any earlier entry before showing the password dialog.
                NavItem("设置 / 修改登录密码") {
                    newPwd = ""
                    showPwdDialog = true
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // The label depends on whether a non-blank phone is stored, and it is recomputed
                // on each recomposition.
                NavItem(
                    if (TokenStore.phone.isNullOrBlank()) "绑定手机" else "更换绑定手机",
                ) {
                    // Re-seeds all three bind fields from the stored phone each time, discarding
                    // what was typed in a previous session of the dialog.
                    bindPhone = (TokenStore.phone ?: "").filter { it.isDigit() }.take(11)
                    bindCode = ""
                    bindPassword = ""
                    showBindDialog = true
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // Passing true draws this row in the warning color.
                NavItem("注销账户", true) {
                    disablePassword = ""
                    showDisableDialog = true
                }
            }

            SectionLabel("关于")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                // The key names which clientConfig entry holds the link; the title is used only in
                // the failure Toast.
                NavItem("用户协议") {
                    openLegal(ctx, legalConfig, "userAgreementUrl", "用户协议")
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                NavItem("隐私政策") {
                    openLegal(ctx, legalConfig, "privacyPolicyUrl", "隐私政策")
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // Delegates the update check to whatever the composition local provides.
                NavItem("检查更新") {
                    requestUpdateCheck()
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("版本", color = YxjColor.textPrimary, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text("v2.0.0.46", color = YxjColor.textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
    // 设置 / 修改密码 Dialog
    if (showPwdDialog) {
        // Dismissal by back or outside tap is ignored while saving, so the dialog cannot vanish
        // under an in-flight request.
        AlertDialog(
            onDismissRequest = { if (!pwdSaving) showPwdDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        settingsImplChangePassword(
                            ctx = ctx,
                            scope = scope,
                            newPwd = newPwd,
                            setSaving = { pwdSaving = it },
                            setShowDialog = { showPwdDialog = it },
                        )
                    },
                    enabled = !pwdSaving,
                ) { Text(if (pwdSaving) "提交中…" else "确认") }
            },
            dismissButton = {
                TextButton(onClick = { showPwdDialog = false }, enabled = !pwdSaving) {
                    Text("取消")
                }
            },
            title = { Text("设置 / 修改登录密码") },
            text = {
                Column {
                    Text(
                        "设置后即可用「手机号 + 密码」登录,无需每次收验证码。",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // A single-line field whose input is masked by PasswordVisualTransformation;
                    // the length rule is checked only on confirm.
                    OutlinedTextField(
                        value = newPwd,
                        onValueChange = { newPwd = it },
                        label = { Text("新密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                        singleLine = true,
                    )
                }
            },
        )
    }

    // The bind dialog is driven entirely by the bind* states declared above.
    if (showBindDialog) {
        // Both saving and sending lock dismissal and the buttons, so only one bind-related request
        // runs at a time.
        AlertDialog(
            onDismissRequest = { if (!bindSaving && !bindSending) showBindDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        settingsImplBindSubmit(
                            scope = scope,
                            phone = bindPhone,
                            code = bindCode,
                            currentPassword = bindPassword,
                            ctx = ctx,
                            setSaving = { bindSaving = it },
                            setShowDialog = { showBindDialog = it },
                            nav = nav,
                        )
                    },
                    enabled = !bindSaving && !bindSending,
                ) { Text(if (bindSaving) "提交中…" else "确认绑定") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showBindDialog = false },
                    enabled = !bindSaving && !bindSending,
                ) { Text("取消") }
            },
            title = { Text("绑定手机") },
            text = {
                Column {
                    Text(
                        "短信验证码用于确认新号码，当前密码用于确认本人操作。成功后需重新登录。",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The phone field accepts any text as typed. The send button below requires
                    // exactly 11 characters, and the full format is checked only on confirm.
                    OutlinedTextField(
                        value = bindPhone,
                        onValueChange = { bindPhone = it },
                        label = { Text("新手机号") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Takes the remaining row width so the send button keeps its natural size.
                        OutlinedTextField(
                            value = bindCode,
                            onValueChange = { bindCode = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("验证码") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                            singleLine = true,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Enabled only when idle, with no countdown running and an 11-character
                        // phone. The label switches between the seconds left, "sending" and "get
                        // code".
                        TextButton(
                            onClick = {
                                settingsImplSendCode(
                                    scope = scope,
                                    setSending = { bindSending = it },
                                    saving = bindSaving,
                                    setCountdown = { bindCountdown = it },
                                    ctx = ctx,
                                    phone = bindPhone,
                                )
                            },
                            enabled = !bindSending && !bindSaving && bindCountdown == 0 && bindPhone.length == 11,
                        ) { Text(settingsImplSendLabel(bindCountdown, bindSending)) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Disabled while busy, so the password cannot change between validation and
                    // the request.
                    OutlinedTextField(
                        value = bindPassword,
                        onValueChange = { bindPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("当前登录密码") },
                        enabled = !bindSaving && !bindSending,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                        singleLine = true,
                    )
                }
            },
        )
    }

    // 注销账户 Dialog
    if (showDisableDialog) {
        // The disable dialog follows the same saving-guard pattern as the password dialog.
        AlertDialog(
            onDismissRequest = { if (!disableSaving) showDisableDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        settingsImplDisableSubmit(
                            ctx,
                            scope,
                            disablePassword,
                            { disableSaving = it },
                            { showDisableDialog = it },
                            nav,
                        )
                    },
                    enabled = !disableSaving,
                ) { Text(if (disableSaving) "提交中…" else "确认注销") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDisableDialog = false },
                    enabled = !disableSaving,
                ) { Text("取消") }
            },
            title = { Text("注销账户") },
            text = {
                Column {
                    Text(
                        "注销后账户将停用，已有订单和财务记录为满足法定留存要求不会立即删除。如需恢复，请联系管理员。",
                        color = YxjColor.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Only a blank check runs on confirm; the password goes to the server
                    // unchanged.
                    OutlinedTextField(
                        value = disablePassword,
                        onValueChange = { disablePassword = it },
                        label = { Text("当前密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                        singleLine = true,
                    )
                }
            },
        )
    }
}

// 确定(设密码)：长度<6 拦截 / 调 authApi.setPassword / 提示并关弹窗 / failure 提示异常消息 / finally 复位。
private fun settingsImplChangePassword(
    ctx: Context,
    scope: CoroutineScope,
    newPwd: String,
    setSaving: (Boolean) -> Unit,
    setShowDialog: (Boolean) -> Unit,
) {
    // A length under 6 (for example 5 characters) is rejected locally with a Toast and no request
    // is made.
    if (newPwd.length < 6) {
        Toast.makeText(ctx, "密码至少 6 位", Toast.LENGTH_SHORT).show()
        return
    }
    // Saving is set before launch, so the confirm button and dismissal are disabled right away and
    // a double tap cannot send twice.
    setSaving(true); scope.launch {
        try {
            // The scope comes from rememberCoroutineScope, which runs on the main dispatcher, so
            // the Toasts and state setters below run on the UI thread.
            NetworkModule.authApi.setPassword(mapOf("password" to newPwd))
            Toast.makeText(ctx, "密码已设置,下次可用手机号+密码登录", Toast.LENGTH_LONG).show()
            // The dialog closes only on success; after a failure it stays open with the typed
            // password.
            setShowDialog(false)
        } catch (e: Exception) {
            Toast.makeText(ctx, "设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // finally clears saving on success, failure and cancellation alike, which re-enables
            // the buttons.
            setSaving(false)
        }
    }
}

// 确认绑定：校验输入 / 调 authApi.bindPhone / 提示 / 关弹窗 / 返登录 / finally 复位。
private fun settingsImplBindSubmit(
    scope: CoroutineScope,
    phone: String,
    code: String,
    currentPassword: String,
    ctx: Context,
    setSaving: (Boolean) -> Unit,
    setShowDialog: (Boolean) -> Unit,
    nav: NavController,
) {
    // Any validation failure is turned into a Toast carrying the require message, and nothing is
    // sent.
    val req = try {
        buildBindPhoneRequest(phone, code, currentPassword)
    } catch (ex: Throwable) {
        Toast.makeText(ctx, ex.message ?: "请完整填写换绑信息", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before launching so the UI locks before the request starts.
    setSaving(true)
    scope.launch {
        try {
            // On success the code closes the dialog and then clears the session and goes to login.
            // The Toast is shown first, because the screen is left right after.
            NetworkModule.authApi.bindPhone(req)
            Toast.makeText(ctx, "绑定成功，请重新登录", Toast.LENGTH_LONG).show()
            setShowDialog(false)
            returnToLogin(nav)
        } catch (ex: Exception) {
            // Failures keep the dialog open and show readableApiError's text with the "bind
            // failed" fallback.
            Toast.makeText(ctx, readableApiError(ex, "绑定失败"), Toast.LENGTH_SHORT).show()
        } finally {
            setSaving(false)
        }
    }
}

// 获取验证码：调 authApi.bindPhoneSmsCode / 提示 / 成功后 60 秒倒计时。
private fun settingsImplSendCode(
    scope: CoroutineScope,
    setSending: (Boolean) -> Unit,
    saving: Boolean,
    setCountdown: (Int) -> Unit,
    ctx: Context,
    phone: String,
) {
    // Ignores taps while saving; the button is disabled while sending or counting down.
    if (saving) return
    // Sending is set before the coroutine starts, so the button is disabled at once.
    setSending(true)
    scope.launch {
        // Kept local so a failed send leaves it at 0 and the countdown loop below never runs.
        var countdown = 0
        try {
            NetworkModule.authApi.bindPhoneSmsCode(mapOf("phone" to phone))
            Toast.makeText(ctx, "验证码已发送", Toast.LENGTH_SHORT).show()
            // Only a successful send starts the 60-second wait.
            countdown = 60
            setCountdown(countdown)
        } catch (e: Exception) {
            Toast.makeText(ctx, readableApiError(e, "验证码发送失败"), Toast.LENGTH_SHORT).show()
        } finally {
            // Sending clears before the countdown begins, so the label moves straight from
            // "sending" to "60s".
            setSending(false)
        }
        // Tick the resend countdown down once per second.
        while (countdown > 0) {
            // Counts 60, 59, … 0 at one-second steps; at 0 the button can be enabled again.
            // Cancelling the scope makes delay throw, which ends the loop.
            delay(1000)
            countdown -= 1
            setCountdown(countdown)
        }
    }
}

// 获取验证码按钮文案：倒计时 / 发送中 / 获取验证码。
private fun settingsImplSendLabel(countdown: Int, sending: Boolean): String = when {
    // The countdown wins over the sending flag; 42 seconds left shows "42s".
    countdown > 0 -> "${countdown}s"
    sending -> "发送中…"
    else -> "获取验证码"
}

// 注销(二次确认)：空密码拦截 / 调 disableSelf / 提示 / 关对话框 / 返登录 / finally 复位。
private fun settingsImplDisableSubmit(
    ctx: Context,
    scope: CoroutineScope,
    password: String,
    setSaving: (Boolean) -> Unit,
    setShowDialog: (Boolean) -> Unit,
    nav: NavController,
) {
    // A whitespace-only password is rejected here, but a non-blank one is sent untrimmed.
    if (password.isBlank()) {
        Toast.makeText(ctx, "请输入当前登录密码", Toast.LENGTH_SHORT).show()
        return
    }
    // The same lock-then-launch order as the other submit helpers.
    setSaving(true); scope.launch {
        try {
            NetworkModule.authApi.disableSelf(mapOf("password" to password))
            Toast.makeText(ctx, "账户已注销", Toast.LENGTH_LONG).show()
            // The dialog closes before returnToLogin resets navigation away from this screen.
            setShowDialog(false); returnToLogin(nav)
        } catch (e: Exception) {
            Toast.makeText(ctx, readableApiError(e, "注销失败"), Toast.LENGTH_SHORT).show()
        } finally {
            setSaving(false)
        }
    }
}

/**
 * Plain accessor: reads the boxed Boolean state; reading it inside a composition subscribes that
 * scope to changes.
 */
private fun readBool60(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Plain setter for a Boolean MutableState; writing it schedules recomposition of the readers.
 */
internal fun writeShowPwdDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current String held by the state.
 */
internal fun readNewPwd(state: MutableState<String>): String {
    return state.value
}

internal fun writeNewPwd(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readPwdSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writePwdSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool69(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString73(state: MutableState<String>): String {
    return state.value
}

private fun writeString74(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readString76(state: MutableState<String>): String {
    return state.value
}

private fun writeString77(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readString79(state: MutableState<String>): String {
    return state.value
}

private fun writeString80(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads MutableIntState through intValue, which avoids boxing the Int.
 */
private fun readInt82(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Writes through intValue, the unboxed counterpart of the read above.
 */
private fun writeInt83(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readBool85(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool86(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool88(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool91(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeShowDisableDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDisablePassword(state: MutableState<String>): String {
    return state.value
}

internal fun writeDisablePassword(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readDisableSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDisableSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current URL map held by the state.
 */
private fun readLegalUrls100(state: MutableState<Map<String, String>>): Map<String, String> {
    return state.value
}

private fun setLegalUrls101(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

/**
 * The nullable Int is written through as is; null clears the value.
 */
private fun setMemberCenterInt12(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setMemberCenterString15(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Replaces the whole list; the state is compared by reference and content, not mutated in place.
 */
private fun setCouponItems28(state: MutableState<List<Map<String, Any>>>, value: List<Map<String, Any>>) {
    state.value = value
}

private fun setCouponString34(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCouponInt37(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Opens one legal document whose link is read from the config map by key.
 */
private fun openLegal(context: Context, url: Map<String, String>, key: String, title: String) {
    // Only a value accepted by validatedPublicHttpsUrl is opened; a missing key gives null here.
    val link = validatedPublicHttpsUrl(url[key])
    // A rejected or missing link shows a Toast naming the document, for example when clientConfig
    // never loaded.
    if (link == null) {
        Toast.makeText(context, "${title}暂时无法打开，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    // startActivity throws when no app can handle ACTION_VIEW for the link; runCatching turns any
    // such failure into the "no browser" Toast.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        .onFailure { Toast.makeText(context, "未找到可用的浏览器", Toast.LENGTH_SHORT).show() }
}

// Drops the stored token and sends the user back to the login screen.
internal fun returnToLogin(navController: NavController) {
    // Clearing happens before navigating, so the login screen never sees the old session.
    TokenStore.clear()
    navController.navigate("login") {
        // popUpTo(0) with inclusive removes every back stack entry, so pressing back from login
        // cannot return to the signed-in screens.
        popUpTo(0) { inclusive = true }
    }
}

@Composable
private fun SectionLabel(label: String) {
    // Grey caption placed above each white settings group.
    Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = YxjColor.textSecondary, fontSize = 12.sp)
}

/**
 * A settings row whose whole width is clickable; danger only changes the label color.
 */
@Composable
private fun NavItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Danger rows use the hot color; here only the disable-account row sets it.
        Text(label, color = if (danger) YxjColor.hot else YxjColor.textPrimary, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = YxjColor.textHint)
    }
}

// Prefers the server's "error" field, then the exception message, then the fallback.
internal fun readableApiError(error: Throwable, fallback: String): String = ApiError.message(error, fallback)
