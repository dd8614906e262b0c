package com.syrania.youxiaojiang.shop.ui.screens.user

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.LocalAppUpdateRequester
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import com.syrania.youxiaojiang.shop.util.PushManager

/**
 * Builds the body for the bind-phone request. Phone and code are trimmed before checking, so "
 * 13812345678 " is sent as "13812345678". The password is passed through untrimmed, so leading or
 * trailing spaces stay part of it. Any failed check throws IllegalArgumentException carrying the
 * user-facing message.
 */
fun buildBindPhoneRequest(
    phone: String,
    code: String,
    currentPassword: String,
): Map<String, String> {
    val normalizedPhone = phone.trim()
    val normalizedCode = code.trim()
    // 11 digits: a leading 1, then 3 to 9, then nine more digits. "13812345678" passes;
    // "12812345678" fails.
    require(Regex("^1[3-9]\\d{9}$").matches(normalizedPhone)) { "请填写正确手机号" }
    // Only 4 to 6 ASCII-or-Unicode digits; "12a4" and "1234567" are rejected.
    require(normalizedCode.length in 4..6 && normalizedCode.all { it.isDigit() }) { "请填写正确验证码" }
    require(currentPassword.isNotBlank()) { "请输入当前登录密码" }
    // Length is counted in UTF-16 chars, so 128 is an upper bound on chars, not bytes.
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
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 通过 LocalAppUpdateRequester 触发更新检查
    val requestUpdateCheck = LocalAppUpdateRequester.current
    // 设置 / 修改密码 Dialog 状态
    var showPwdDialog by remember { mutableStateOf(false) }
    var newPwd by remember { mutableStateOf("") }
    var pwdSaving by remember { mutableStateOf(false) }
    // 换绑手机 Dialog 状态:短信验证码 + 当前密码
    var showBindDialog by remember { mutableStateOf(false) }
    // Prefill keeps only digits and at most 11 of them, e.g. "138 1234 5678" becomes
    // "13812345678". A null or missing stored phone gives an empty field.
    var bindPhone by remember { mutableStateOf((TokenStore.phone ?: "").filter { it.isDigit() }.take(11)) }
    var bindCode by remember { mutableStateOf("") }
    var bindPassword by remember { mutableStateOf("") }
    var bindCountdown by remember { mutableIntStateOf(0) }
    var bindSaving by remember { mutableStateOf(false) }
    var bindSending by remember { mutableStateOf(false) }
    // 注销账户 Dialog 状态
    var showDisableDialog by remember { mutableStateOf(false) }
    var disablePassword by remember { mutableStateOf("") }
    var disableSaving by remember { mutableStateOf(false) }
    // 用户协议 / 隐私政策 URL 从 clientConfig 读取;失败时保持空表
    var legalConfig by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on Unit, so this runs once each time the screen enters composition. Any exception from
    // clientConfig is swallowed, and legalConfig stays an empty map for openLegal.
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
        // weight(1f) gives the scrolling list whatever height is left below the fixed header, so
        // only the list scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 推送通知:跳转系统 App 通知设置页
            SectionLabel("消息设置")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                NavItem("推送通知（系统设置）") {
                    // A false return means the settings page could not be opened; the toast is the
                    // only feedback in that case.
                    if (!PushManager.openNotificationSettings(ctx)) {
                        Toast.makeText(ctx, "无法打开系统通知设置", Toast.LENGTH_SHORT).show()
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                // 跳转通知通道的声音与振动设置页
                NavItem("通知声音与振动（系统设置）") {
                    if (!PushManager.openChannelSoundSettings(ctx)) {
                        Toast.makeText(ctx, "无法打开通知声音设置", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            SectionLabel("账户安全")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                NavItem("设置 / 修改登录密码") {
                    // Cleared on every open so a password typed earlier is not shown again.
                    newPwd = ""
                    showPwdDialog = true
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                NavItem(
                    if (TokenStore.phone.isNullOrBlank()) "绑定手机" else "更换绑定手机",
                ) {
                    // Re-read on every open rather than relying on the remembered value, so a
                    // phone stored after first composition is picked up. Code and password are
                    // cleared so nothing carries over from a previous attempt.
                    bindPhone = (TokenStore.phone ?: "").filter { it.isDigit() }.take(11)
                    bindCode = ""
                    bindPassword = ""
                    showBindDialog = true
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                NavItem("注销账户", true) {
                    disablePassword = ""
                    showDisableDialog = true
                }
            }

            SectionLabel("关于")
            Column(
                Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                NavItem("用户协议") {
                    openLegal(ctx, legalConfig, "userAgreementUrl", "用户协议")
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                NavItem("隐私政策") {
                    openLegal(ctx, legalConfig, "privacyPolicyUrl", "隐私政策")
                }
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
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
            // Bottom gap so the version row is not flush against the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(40.dp))
        }
    }
    // 设置 / 修改密码 Dialog
    if (showPwdDialog) {
        // Back press and outside taps are ignored while a request is in flight. This keeps the
        // dialog and its saving flag consistent until the callback runs.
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

    if (showBindDialog) {
        // Dismissal is blocked while either the code request or the bind submit is running. Both
        // flows write back into this dialog's state.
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
                    // Unlike the prefill, typed input is not filtered. The send-code button below
                    // stays disabled until the text is exactly 11 chars long.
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
                        // Enabled only with no send or submit in flight, no countdown running and
                        // an 11-char phone. A countdown above zero therefore blocks repeat SMS
                        // requests. saving is passed as the value read at click time, not as a
                        // live state.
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
                    // The password is locked while a code send or a submit is running, while the
                    // phone and code fields stay editable.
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
        // Same guard as the password dialog: the dialog cannot be dismissed while the disable
        // request is running.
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
