/*
 * Runs the customer phone sign-in screen. It collects a phone number plus an SMS code, a password,
 * or both, depending on the selected mode, and requests codes and submits attempts through
 * CustomerPhoneAuthClient. Compose state in LoginScreen is shared with coroutines launched from
 * loginScope. Per-request and per-attempt counters let a late response see that it is stale and
 * leave the UI alone. A map of elapsedRealtime deadlines, keyed by phone and purpose, throttles
 * code requests, and a ticking effect refreshes the countdown. Top-level helpers check
 * identifiers, read JWT claims with a hand-written Base64URL decoder, and judge SMS responses.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.R
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.validatedPublicHttpsUrl
import com.syrania.youxiaojiang.shop.data.session.retryPendingCustomerLogoutsInBackground
import com.syrania.youxiaojiang.shop.data.session.serializeCustomerLogin
import com.syrania.youxiaojiang.shop.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.configText
import com.syrania.youxiaojiang.shop.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * A character's index in this string is its 6-bit value in decodeJwtPayload; indexOf returning -1
 * marks a character outside the alphabet.
 */
private const val BASE64_URL_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

/**
 * Shared by isValidCustomerWorkNo and, through it, by verifiedCustomerLoginIdentity, so changing
 * it changes both checks.
 */
private val CUSTOMER_WORK_NO_PATTERN = Regex("")

/**
 * Trims before matching, so surrounding whitespace never decides the result; Regex.matches
 * requires the whole trimmed string to fit, not just a substring.
 */
fun isValidCustomerWorkNo(value: String): Boolean =
    CUSTOMER_WORK_NO_PATTERN.matches(value.trim())

/**
 * True only when the token has exactly three dot-separated parts, its middle part decodes to a
 * JSON object, and that object's "role" claim equals "customer" ignoring case; a missing role
 * claim gives false.
 */
fun isCustomerLoginToken(token: String): Boolean {
    val claims = customerJwtPayload(token) ?: return false
    return claims.optString("role").equals("customer", ignoreCase = true)
}

/**
 * Returns responseUid only when it is positive, the token carries the customer role, and the
 * token's "sub" claim, trimmed and parsed as a Long, equals it. For example, uid 42 with sub " 42
 * " passes, while sub "42a", uid 0 or a null uid gives null.
 */
fun validatedCustomerLoginUid(token: String, responseUid: Long?): Long? {
    val uid = responseUid?.takeIf { it > 0 } ?: return null
    val claims = customerJwtPayload(token) ?: return null
    if (!claims.optString("role").equals("customer", ignoreCase = true)) return null
    val tokenUid = claims.optString("sub").trim().toLongOrNull() ?: return null
    return uid.takeIf { it == tokenUid }
}

/**
 * Trims both requested values and requires each to pass its pattern. Then any non-blank response
 * value must echo the request: the work number is compared ignoring case, the phone exactly. Null
 * or blank response fields are skipped, not rejected. Every failed check throws
 * IllegalArgumentException through require, and the returned identity holds the trimmed request
 * values, never the response values.
 */
fun verifiedCustomerLoginIdentity(
    requestedWorkNo: String,
    requestedPhone: String,
    responseWorkNo: String?,
    responsePhone: String?
): CustomerLoginIdentity {
    val workNo = requestedWorkNo.trim()
    val phone = requestedPhone.trim()
    require(isValidCustomerWorkNo(workNo)) { "登录工号无效" }
    // The phone is checked against its own inline pattern here, not through isValidCustomerWorkNo.
    require(Regex("").matches(phone)) { "登录手机号无效" }
    responseWorkNo?.trim()?.takeIf { it.isNotBlank() }?.let {
        // Example: a request of "ab12" with a response of " AB12 " passes after trimming and case
        // folding.
        require(it.equals(workNo, ignoreCase = true)) { "登录响应工号与本次请求不一致" }
    }
    responsePhone?.trim()?.takeIf { it.isNotBlank() }?.let {
        require(it == phone) { "登录响应手机号与本次请求不一致" }
    }
    return CustomerLoginIdentity(workNo, phone)
}

fun isSuccessfulLoginSmsResponse(response: Map<String, Any?>): Boolean {
    // A Number passes when its double value is zero, so 0, 0L and 0.0 all count. A String passes
    // only as "0" after trimming. Null and any other type fail.
    val businessCode = when (val value = response["code"]) {
        is Number -> value.toDouble() == 0.0
        is String -> value.trim() == "0"
        else -> false
    }
    // A missing "sent" key counts as confirmed. When the key is present its value must be the
    // Boolean true, so the string "true" or the number 1 fails.
    val sentConfirmed = !response.containsKey("sent") || response["sent"] == true
    return businessCode && sentConfirmed
}

/**
 * Only the middle segment is read; the header and third part are not examined beyond the count.
 * Bad Base64URL returns null, and so does text that is not a JSON object, because JSONObject's
 * constructor throws and runCatching turns that into null.
 */
fun customerJwtPayload(token: String): JSONObject? {
    val parts = token.split('.')
    if (parts.size != 3) return null
    val payload = decodeJwtPayload(parts[1]) ?: return null
    return runCatching { JSONObject(payload) }.getOrNull()
}

/** Pure Kotlin Base64URL decoder for a JWT segment; rejects malformed padding. */
private fun decodeJwtPayload(encoded: String): String? {
    // Finds the first '=' and fails if anything other than '=' follows it, so padding may only
    // form a trailing run; "ab=c" is rejected and "abc=" is accepted.
    if (encoded.indexOf('=').let { it >= 0 && encoded.substring(it).any { ch -> ch != '=' } }) {
        return null
    }
    val unpadded = encoded.trimEnd('=')
    // At most two padding characters are allowed; "ab===" fails here.
    if (encoded.length - unpadded.length > 2) return null
    val clean = unpadded
    // A length that is 1 mod 4 leaves only 6 bits, too few for a byte, and an empty segment has
    // nothing to decode.
    if (clean.isEmpty() || clean.length % 4 == 1) return null
    // Capacity is floor(6n/8) bytes. For n = 6 there are 36 bits, giving 4 bytes and 4 leftover
    // bits that must be zero.
    val out = ByteArray(clean.length * 6 / 8)
    var buffer = 0
    var bits = 0
    var byteCount = 0
    for (ch in clean) {
        // Unpadded text is decoded, so any '=' left inside was already rejected and never reaches
        // this lookup.
        val value = BASE64_URL_ALPHABET.indexOf(ch)
        if (value < 0) return null
        // After the masking below, the buffer holds fewer than 8 bits, so shifting in 6 more keeps
        // it under 14 bits and the Int never overflows.
        buffer = (buffer shl 6) or value
        bits += 6
        if (bits >= 8) {
            bits -= 8
            // Emits the top 8 of the accumulated bits and keeps the remaining low bits for the
            // next round.
            out[byteCount++] = ((buffer shr bits) and 0xFF).toByte()
            buffer = if (bits == 0) 0 else buffer and ((1 shl bits) - 1)
        }
    }
    // Reject non-canonical trailing bits.
    if (buffer != 0) return null
    // Decoded bytes are read as UTF-8; copyOf cuts the array to the bytes actually written.
    return String(out.copyOf(byteCount), Charsets.UTF_8)
}

/**
 * Holds all form and progress state in remember and derives lock and cooldown values on each
 * recomposition. sendCode and submit are local functions that close over this state, so their
 * coroutines write results straight back to it. onLoggedIn is passed on to
 * submitCustomerPhoneLogin, not called here.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val loginScope = rememberCoroutineScope()
    // Remembered so that one client survives recomposition instead of being rebuilt each frame.
    val phoneAuthClient = remember { CustomerPhoneAuthClient(NetworkModule.customerPhoneAuthApi) }
    var phone by remember { mutableStateOf("") }
    // Several fields exist both as a state object and as a delegated var. The object is passed to
    // submitCustomerPhoneLogin so it can read and write the same state from the coroutine, while
    // the var serves local code.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    var agreed by remember { mutableStateOf(false) }
    val modeState = remember { mutableStateOf(CustomerPhoneAuthMode.SMS_LOGIN) }
    var mode by modeState
    var loading by remember { mutableStateOf(false) }
    var smsSending by remember { mutableStateOf(false) }
    val passwordVisibleState = remember { mutableStateOf(false) }
    var passwordVisible by passwordVisibleState
    // Incremented for each code request; a coroutine compares its captured id with this value to
    // decide whether its result still applies.
    val latestSmsRequestState = remember { mutableStateOf(0L) }
    var latestSmsRequest by latestSmsRequestState
    // Zero means no login is in flight; otherwise it holds the id returned by
    // TokenStore.beginLoginAttempt.
    val activeLoginAttemptState = remember { mutableStateOf(0L) }
    var activeLoginAttempt by activeLoginAttemptState
    // Keyed by phone-and-purpose target, with values as elapsedRealtime deadlines in milliseconds,
    // so each number and purpose keeps its own cooldown.
    var smsCooldownDeadlines by remember {
        mutableStateOf<Map<CustomerPhoneSmsTarget, Long>>(emptyMap())
    }
    var legalUrls by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val noticeState = remember { mutableStateOf("") }
    var noticeMessage by noticeState
    // A monotonic clock, so wall-clock changes cannot shorten or stretch a cooldown; the ticking
    // effect below refreshes it.
    var elapsedRealtime by remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    // Given lambdas rather than values, so the guard can read the current loading and smsSending
    // whenever it is asked, even from callbacks built during an earlier composition.
    val submissionGuard = remember {
        CustomerLoginInteractionGuard(
            loading = { loading },
            smsSending = { smsSending }
        )
    }

    // Drives the enabled flags; the callbacks also check submissionGuard.isBusy before changing
    // anything.
    val interactionLocked = loading || smsSending
    val smsPurpose = mode.smsPurpose
    // Recomputed on every composition, so typing a different number or switching mode immediately
    // shows that target's own cooldown.
    val currentSmsTarget = customerPhoneSmsTarget(phone, smsPurpose)
    val remainingSmsCooldown = customerSmsCooldownSeconds(
        deadline = smsCooldownDeadlines[currentSmsTarget],
        now = elapsedRealtime
    )

    // Restarts whenever the deadline map changes. It ticks every 250 ms to refresh elapsedRealtime
    // for the countdown and stops once no deadline lies in the future, so an idle screen does not
    // keep looping. A deadline 60 s ahead takes about 240 ticks.
    LaunchedEffect(smsCooldownDeadlines) {
        while (true) {
            elapsedRealtime = SystemClock.elapsedRealtime()
            if (smsCooldownDeadlines.none { it.value > elapsedRealtime }) break
            delay(250L)
        }
    }

    // Invalidate in-flight SMS and login callbacks once the screen leaves composition.
    DisposableEffect(Unit) {
        SmsFlightDisposable(latestSmsRequestState, activeLoginAttemptState)
    }

    // Loads client config once. A failure is ignored and legalUrls stays empty, so openLegal later
    // reports the agreement link as unavailable.
    LaunchedEffect(Unit) {
        runCatching {
            NetworkModule.publicApi.clientConfig()
        }.onSuccess { legalUrls = it }
    }

    fun sendCode() {
        // Checks run in this order: busy, phone validity, agreement, mode, cooldown. Only after
        // all of them pass is a request id taken.
        if (submissionGuard.isBusy) return
        if (!isValidCustomerPhone(phone)) {
            noticeMessage = "请填写正确手机号"
            Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
            return
        }
        if (!agreed) {
            noticeMessage = ""
            Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
            return
        }
        // Password login has no code field, so a stray call returns without a notice.
        if (mode == CustomerPhoneAuthMode.PASSWORD_LOGIN) return
        val target = customerPhoneSmsTarget(phone, mode.smsPurpose)
        // Rechecks the cooldown against a fresh clock reading, because the state-held
        // elapsedRealtime can lag by up to one 250 ms tick.
        if (customerSmsCooldownSeconds(
                deadline = smsCooldownDeadlines[target],
                now = SystemClock.elapsedRealtime()
            ) > 0
        ) return
        // The new id is stored before launching, so any older coroutine that finishes later fails
        // its equality check.
        val requestId = latestSmsRequest + 1L
        latestSmsRequest = requestId
        smsSending = true
        noticeMessage = ""
        loginScope.launch {
            try {
                val acceptance = phoneAuthClient.requestCode(target.phone, target.purpose)
                // A result is applied only if no newer send has started and the current phone and
                // mode still map to the same target; otherwise the user has moved on and no
                // cooldown is recorded.
                if (latestSmsRequest == requestId &&
                    customerPhoneSmsTarget(phone, mode.smsPurpose) == target
                ) {
                    elapsedRealtime = SystemClock.elapsedRealtime()
                    // Keep only still-active cooldowns. Expired phone/purpose
                    // entries would otherwise accumulate on a long-lived screen.
                    smsCooldownDeadlines =
                        smsCooldownDeadlines.filterValues { it > elapsedRealtime } +
                            (target to elapsedRealtime + acceptance.retryAfterSeconds * 1000L)
                    noticeMessage = ""
                    Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as a failed
                // request.
                throw error
            } catch (error: Exception) {
                if (latestSmsRequest == requestId &&
                    customerPhoneSmsTarget(phone, mode.smsPurpose) == target
                ) {
                    noticeMessage = customerLoginFailureMessage(error, "")
                    Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Only the latest request clears smsSending, so an older request finishing late
                // cannot unlock the button while a newer one is in flight.
                if (latestSmsRequest == requestId) smsSending = false
            }
        }
    }

    // Builds and checks the submission synchronously. A validation exception becomes a notice and
    // toast, and nothing is launched.
    fun submit() {
        if (submissionGuard.isBusy) return
        if (!agreed) {
            noticeMessage = ""
            Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
            return
        }
        val submission = try {
            CustomerPhoneAuthSubmission(
                mode = mode,
                phone = phone.trim(),
                code = code,
                password = password,
                confirmPassword = confirmPassword,
                deviceId = InstallIdentityStore.getOrCreate()
            ).also(::validateCustomerPhoneSubmission)
        } catch (error: Exception) {
            noticeMessage = customerLoginFailureMessage(error, "")
            Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
            return
        }
        // The session is captured before the attempt begins, and both are handed to
        // submitCustomerPhoneLogin along with the attempt id.
        val preparedSession = TokenStore.captureSession()
        val loginAttempt = TokenStore.beginLoginAttempt()
        activeLoginAttempt = loginAttempt
        loading = true
        noticeMessage = ""
        loginScope.launch {
            try {
                // The login runs inside serializeCustomerLogin and receives the state objects, so
                // it can reset the mode, fields, visibility and notice directly.
                serializeCustomerLogin {
                    submitCustomerPhoneLogin(
                        loginAttempt,
                        phoneAuthClient,
                        submission,
                        preparedSession,
                        onLoggedIn,
                        activeLoginAttemptState,
                        modeState,
                        codeState,
                        passwordState,
                        confirmPasswordState,
                        passwordVisibleState,
                        context,
                        noticeState
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error is shown only if TokenStore still treats this attempt as current and
                // activeLoginAttempt still holds it, so a stale attempt stays silent.
                if (
                    TokenStore.isLoginAttemptCurrent(loginAttempt) &&
                    activeLoginAttempt == loginAttempt
                ) {
                    noticeMessage = customerLoginFailureMessage(error, "操作失败，请稍后重试")
                    Toast.makeText(context, noticeMessage, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs after success, failure and cancellation alike: the attempt is closed in
                // TokenStore and the pending logout retry starts whether or not this screen still
                // owns the attempt.
                TokenStore.finishLoginAttempt(loginAttempt)
                retryPendingCustomerLogoutsInBackground()
                // Only the owning attempt clears loading, so a newer attempt's spinner is not
                // switched off.
                if (activeLoginAttempt == loginAttempt) {
                    activeLoginAttempt = 0L
                    loading = false
                }
            }
        }
    }

    // Vertical scrolling together with imePadding keeps the lower fields reachable while the
    // keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(YxjColor.gradStart, YxjColor.gradEnd)
                )
            )
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp)
    ) {
        Spacer(Modifier.height(32.dp))

        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(Color.White)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.yxj_logo),
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = configText("yxjAppLoginSlogan", "同城厨房燃料 · 直送到店"),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 13.sp
        )

        Spacer(Modifier.height(24.dp))

        // Reset mode swaps the tab row for a title and a single button back to password login.
        if (mode == CustomerPhoneAuthMode.PASSWORD_RESET) {
            Text(
                text = "",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Switching mode clears the code, both passwords, the visibility toggle and the
            // notice, but keeps the phone and the agreement tick.
            TextButton(
                onClick = {
                    if (!submissionGuard.isBusy && mode != CustomerPhoneAuthMode.PASSWORD_LOGIN) {
                        mode = CustomerPhoneAuthMode.PASSWORD_LOGIN
                        code = ""
                        password = ""
                        confirmPassword = ""
                        passwordVisible = false
                        noticeMessage = ""
                    }
                },
                enabled = !interactionLocked,
                content = LoginScreenSlots.backToPasswordLoginLabel
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Three tabs cover SMS login, password login and registration; reset is reached
                // only through the forgot-password button.
                listOf(
                    CustomerPhoneAuthMode.SMS_LOGIN to "",
                    CustomerPhoneAuthMode.PASSWORD_LOGIN to "",
                    CustomerPhoneAuthMode.REGISTER to ""
                ).forEach { (option, label) ->
                    TextButton(
                        onClick = {
                            if (!submissionGuard.isBusy && option != mode) {
                                mode = option
                                code = ""
                                password = ""
                                confirmPassword = ""
                                passwordVisible = false
                                noticeMessage = ""
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = !interactionLocked
                    ) {
                        Text(
                            text = label,
                            color = if (mode == option) Color.White else Color.White.copy(alpha = 0.65f),
                            fontSize = 13.sp,
                            fontWeight = if (mode == option) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        CustomerPhoneEntryField(
            value = phone,
            onValueChange = { value ->
                if (!submissionGuard.isBusy) {
                    // Keeps digits only, at most 11 of them. customerCodeAfterIdentityEdit is
                    // given the old and new phone before the phone is overwritten, and decides
                    // what code remains.
                    val newPhone = value.filter { it in '0'..'9' }.take(11)
                    code = customerCodeAfterIdentityEdit(phone, newPhone, code)
                    phone = newPhone
                    noticeMessage = ""
                }
            },
            label = "",
            enabled = !interactionLocked,
            keyboardType = KeyboardType.Phone
        )

        Spacer(Modifier.height(12.dp))

        // The code field appears for SMS login, registration and reset.
        if (mode != CustomerPhoneAuthMode.PASSWORD_LOGIN) {
            CustomerPhoneEntryField(
                value = code,
                onValueChange = { value ->
                    if (!submissionGuard.isBusy) {
                        // Digits only, at most 6.
                        code = value.filter { it in '0'..'9' }.take(6)
                    }
                },
                label = "",
                enabled = !interactionLocked,
                keyboardType = KeyboardType.NumberPassword
            )
            // Enabled only when the current target has no cooldown, nothing is in flight, and the
            // phone is valid.
            val sendEnabled = remainingSmsCooldown == 0 &&
                !interactionLocked &&
                isValidCustomerPhone(phone)
            TextButton(
                onClick = ::sendCode,
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = sendEnabled
            ) {
                Text(
                    text = when {
                        smsSending -> ""
                        // The remaining cooldown is shown in whole seconds, taken from
                        // customerSmsCooldownSeconds.
                        remainingSmsCooldown > 0 -> "$remainingSmsCooldown"
                        else -> ""
                    },
                    color = Color.White.copy(alpha = if (sendEnabled) 1f else 0.65f)
                )
            }
        }

        if (mode != CustomerPhoneAuthMode.SMS_LOGIN) {
            Spacer(Modifier.height(12.dp))
            // Only this first password field gets a visibility toggle; the confirm field follows
            // the same passwordVisible flag.
            CustomerPhoneEntryField(
                value = password,
                onValueChange = { if (!submissionGuard.isBusy) password = it },
                label = if (mode == CustomerPhoneAuthMode.PASSWORD_LOGIN) "" else "",
                enabled = !interactionLocked,
                password = true,
                visible = passwordVisible,
                onVisibilityChange = { if (!submissionGuard.isBusy) passwordVisible = !passwordVisible }
            )
            if (mode == CustomerPhoneAuthMode.REGISTER ||
                mode == CustomerPhoneAuthMode.PASSWORD_RESET
            ) {
                Spacer(Modifier.height(12.dp))
                CustomerPhoneEntryField(
                    value = confirmPassword,
                    onValueChange = { if (!submissionGuard.isBusy) confirmPassword = it },
                    label = "",
                    enabled = !interactionLocked,
                    password = true,
                    visible = passwordVisible
                )
            }
        }

        // The forgot-password button appears only in password login and switches to reset with the
        // same field clearing as the tabs.
        if (mode == CustomerPhoneAuthMode.PASSWORD_LOGIN) {
            TextButton(
                onClick = {
                    if (!submissionGuard.isBusy && mode != CustomerPhoneAuthMode.PASSWORD_RESET) {
                        mode = CustomerPhoneAuthMode.PASSWORD_RESET
                        code = ""
                        password = ""
                        confirmPassword = ""
                        passwordVisible = false
                        noticeMessage = ""
                    }
                },
                enabled = !interactionLocked,
                content = LoginScreenSlots.forgotPasswordLabel
            )
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = when (mode) {
                CustomerPhoneAuthMode.REGISTER ->
                    "注册使用您本人手机号和自行设置的密码。"
                CustomerPhoneAuthMode.PASSWORD_RESET ->
                    "使用本人手机号的专用验证码更新密码，随后重新登录。"
                else -> "已有顾客使用手机号登录；新用户请选择“新用户注册”。"
            },
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp
        )

        // A polite live region, so screen readers announce new notices without interrupting.
        if (noticeMessage.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = noticeMessage,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }

        Spacer(Modifier.height(16.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = agreed,
                onCheckedChange = { if (!submissionGuard.isBusy) agreed = it },
                enabled = !interactionLocked,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color.White,
                    uncheckedColor = Color.White,
                    checkmarkColor = YxjColor.primary
                )
            )
            Column(modifier = Modifier.weight(1f)) {
                Text("我已阅读并同意", color = Color.White, fontSize = 12.sp)
                Row {
                    Text(
                        "《用户服务协议》",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable {
                            // The link is looked up by key in the loaded config; openLegal writes
                            // any failure to the notice through the setter lambda.
                            openLegal(legalUrls, context, { noticeMessage = it }, "userAgreementUrl", "用户服务协议")
                        }
                    )
                    Text(
                        "",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable {
                            openLegal(legalUrls, context, { noticeMessage = it }, "privacyPolicyUrl", "")
                        }
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // submit runs its own busy and agreement checks, so the enabled flag is not the only gate.
        YxjGradientButton(
            text = when {
                loading -> ""
                mode == CustomerPhoneAuthMode.REGISTER -> ""
                mode == CustomerPhoneAuthMode.PASSWORD_RESET -> ""
                else -> ""
            },
            onClick = ::submit,
            enabled = !interactionLocked
        )

        Spacer(Modifier.height(20.dp))
        Text(
            text = "",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Passes the configured URL through validatedPublicHttpsUrl. A null result, whether from a missing
 * key or a rejected URL, gives a notice and a toast. Otherwise it opens an ACTION_VIEW intent, and
 * any exception from startActivity, such as no app to handle it, is caught and reported as no
 * usable browser.
 */
private fun openLegal(
    legalUrls: Map<String, String>,
    context: Context,
    setNotice: (String) -> Unit,
    key: String,
    title: String
) {
    val url = validatedPublicHttpsUrl(legalUrls[key])
    if (url == null) {
        val message = "${title}暂时无法打开，请稍后重试"
        setNotice(message)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return
    }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        val message = "未找到可用的浏览器"
        setNotice(message)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Shared styled text field. A password field always uses the Password keyboard, ignoring
 * keyboardType, and masks its text unless visible is true. The visibility button appears only when
 * onVisibilityChange is supplied, so a password field without a callback has no toggle.
 */
@Composable
private fun CustomerPhoneEntryField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    visible: Boolean = false,
    onVisibilityChange: (() -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = {
            Text(
                text = label,
                color = Color.White.copy(alpha = 0.9f)
            )
        },
        trailingIcon = onVisibilityChange?.let {
            {
                // Disabled along with the field, so visibility cannot change while input is
                // locked.
                TextButton(
                    onClick = it,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled
                ) {
                    PasswordVisibilityLabel(visible)
                }
            }
        },
        visualTransformation = if (password && !visible) {
            PasswordVisualTransformation()
        } else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            disabledTextColor = Color.White.copy(alpha = 0.65f),
            cursorColor = Color.White,
            focusedBorderColor = Color.White,
            unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
            disabledBorderColor = Color.White.copy(alpha = 0.35f)
        )
    )
}
