/*
 * Shows a two-tab screen for requesting pickup of used buckets and for listing the user's own
 * recycle orders. On entry it loads the saved address list and fills any still-blank contact
 * fields from the default entry. Submitting the form calls the bucket API and then switches to the
 * list tab, which fetches orders through loadMine. Address loading and list loading each keep a
 * retry counter that re-keys a LaunchedEffect and a request token that lets results from
 * superseded requests be dropped. FieldRow, Stepper and StepBtn are the stateless input pieces
 * used by the form.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.widget.Toast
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.BucketRecycleDto
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonAccent
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 旧桶回收。
 * 两态：申请回收 / 我的回收单；状态文案 mapping pending=待确认/confirmed=已确认/picked=已上门取/done=已完成/cancelled=已取消。
 */

@Composable
fun BucketRecycleScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Selected tab index; the tab row, the body branch and the list-loading effect all read it,
    // and a successful submit sets it to 1.
    var tab by remember { mutableStateOf(0) } // 0=apply / 1=my
    // 申请表单（默认地址预填）
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var bucketType by remember { mutableStateOf("20L 铁桶") }
    var count by remember { mutableStateOf(1) }
    var remark by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // 我的单
    var mine by remember { mutableStateOf<List<BucketRecycleDto>>(emptyList()) }
    var loadingMine by remember { mutableStateOf(false) }
    var mineError by remember { mutableStateOf<String?>(null) }
    var mineRetryKey by remember { mutableIntStateOf(0) }
    // Incremented by each loadMine call so that only the newest list request may write results.
    val mineRequestToken = remember { mutableIntStateOf(0) }
    // Starts true because the address effect below fires on first composition, so the hint shows
    // before any result arrives.
    var addressLoading by remember { mutableStateOf(true) }
    var addressError by remember { mutableStateOf<String?>(null) }
    var addressEmpty by remember { mutableStateOf(false) }
    var addressRetryKey by remember { mutableIntStateOf(0) }
    // Each address request takes the next value; a response whose id no longer matches the latest
    // token is ignored.
    var addressRequestToken by remember { mutableIntStateOf(0) }

    // Keyed on addressRetryKey, so it runs once on entry and again each time the retry link bumps
    // the key.
    LaunchedEffect(addressRetryKey) {
        // Claims a fresh id before any await, so any earlier request still in flight now holds a
        // stale id.
        val requestId = ++addressRequestToken
        addressLoading = true
        addressError = null
        addressEmpty = false
        try {
            val addr = requireValidAddressList(NetworkModule.orderApi.addressList())
            // Picks the entry flagged default; if none is flagged the first address is used, and
            // an empty list yields null.
            val def = addr.firstOrNull { it.isDefault == true } ?: addr.firstOrNull()
            // All writes pass this request's id and the latest token to isCurrentServiceRequest
            // and happen only when it agrees.
            if (isCurrentServiceRequest(requestId, addressRequestToken)) {
                addressEmpty = def == null
                if (def != null) {
                    // Only blank fields are filled, so text the user already typed is never
                    // overwritten by a late response.
                    if (name.isBlank()) name = def.name ?: ""
                    if (phone.isBlank()) phone = def.phone ?: ""
                    // Blank and null parts are dropped and the rest joined with no separator, e.g.
                    // province, city and detail set with district and street blank give those
                    // three run together.
                    if (address.isBlank()) address = listOfNotNull(def.province, def.city, def.district, def.street, def.detail)
                        .filter { it.isNotBlank() }.joinToString("")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving the screen or re-keying the effect ends the
            // coroutine instead of showing an error.
            throw e
        } catch (error: Throwable) {
            if (isCurrentServiceRequest(requestId, addressRequestToken)) {
                // Falls back to a generic network hint when the exception has no usable message.
                addressError = error.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
            }
        } finally {
            // Only the current request clears the loading flag, so a superseded request cannot
            // hide the hint while a newer one is still running.
            if (isCurrentServiceRequest(requestId, addressRequestToken)) addressLoading = false
        }
    }

    // 切到"我的回收单"时拉取
    LaunchedEffect(tab, mineRetryKey) { if (tab == 1) loadMine(mineRequestToken, { loadingMine = it }, { mineError = it }, { tab == 1 }, { mine = it }) }

    // Choice chips for the bucket type; the initial bucketType matches the first entry so one chip
    // is always selected.
    val bucketTypes = listOf("20L 铁桶", "塑料桶", "吨桶", "其他")

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // Title bar and back navigation are provided by ServiceTopBar using the NavController.
        ServiceTopBar("旧桶回收", nav)

        // Tab
        Row(Modifier.fillMaxWidth().background(YxjColor.bgPaper)) {
            listOf("申请回收", "我的回收单").forEachIndexed { i, label ->
                val sel = i == tab
                // Each tab takes an equal share of the row width and selects itself on tap.
                Column(Modifier.weight(1f).clickable { tab = i }.padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(label, color = if (sel) YxjColor.primary else YxjColor.textSecondary, fontSize = 14.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                    Spacer(Modifier.height(5.dp))
                    // Underline stays in the layout for every tab but is transparent when
                    // unselected, so the labels do not shift.
                    Box(Modifier.size(width = 22.dp, height = 2.dp).background(if (sel) YxjColor.primary else Color.Transparent))
                }
            }
        }

        // Tab 0 shows the form and bottom bar; any other value shows the order list.
        if (tab == 0) {
            // 申请表单
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // 横幅（主色渐变 + 金色标题）
                Column(
                    Modifier.fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(YxjColor.primaryDark, YxjColor.primary)))
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                ) {
                    Text("♻️ 空桶上门回收 · 以旧换新", color = YxjColor.goldLight, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(4.dp))
                    Text("提交后专人上门回收您的空桶，环保又省心", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
                }
                // Only one address status line appears at a time: loading, then error with retry,
                // then empty; once defaults are filled nothing is shown.
                if (addressLoading) {
                    Text("正在读取默认地址…", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = YxjColor.textHint, fontSize = 11.sp)
                } else if (addressError != null) {
                    Row(Modifier.fillMaxWidth().background(YxjColor.error.copy(alpha = 0.08f)).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("默认地址读取失败，可手动填写", Modifier.weight(1f), color = YxjColor.error, fontSize = 11.sp)
                        // Bumping the key restarts the address effect above.
                        Text("重试", Modifier.clickable { addressRetryKey++ }.padding(6.dp), color = YxjColor.primary, fontSize = 11.sp)
                    }
                } else if (addressEmpty) {
                    Text("暂无已保存地址，请手动填写联系信息", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = YxjColor.textHint, fontSize = 11.sp)
                }

                SecTitle("联系信息")
                FieldRow("联系人", name, "请输入姓名") { name = it }
                FieldRow("手机号", phone, "请输入手机号", single = true, keyboard = KeyboardType.Phone) { phone = it }
                // Multi-line so long addresses wrap inside the field.
                FieldRow("回收地址", address, "请输入上门回收地址", single = false) { address = it }

                SecTitle("空桶信息")
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    bucketTypes.forEach { t ->
                        val sel = t == bucketType
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (sel) YxjColor.primaryLight else YxjColor.bgPaper)
                                .border(1.dp, if (sel) YxjColor.primary else YxjColor.stroke.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                                .clickable { bucketType = t }.padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(t, color = if (sel) YxjColor.primary else YxjColor.textSecondary, fontSize = 11.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("回收数量", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 14.sp)
                    // Decrement stops at 1, so the count never goes below one; increments have no
                    // upper limit here.
                    Stepper(count, { if (count > 1) count-- }, { count++ })
                }

                SecTitle("备注")
                FieldRow("", remark, "选填，如桶的状况、上门时间偏好等", single = false) { remark = it }
                Spacer(Modifier.height(20.dp))
            }

            // 底栏
            Row(Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("免费上门 · 环保回收", Modifier.weight(1f), color = YxjColor.textHint, fontSize = 11.sp)
                // Checks run in order: a running submit is ignored, then name and phone, then
                // address; each failure shows a toast and returns before the network call.
                YxjButtonAccent(
                    text = if (submitting) "提交中…" else "提交回收申请",
                    onClick = {
                        if (submitting) return@YxjButtonAccent
                        if (name.isBlank() || phone.isBlank()) { Toast.makeText(ctx, "请填写联系人和手机号", Toast.LENGTH_SHORT).show(); return@YxjButtonAccent }
                        if (address.isBlank()) { Toast.makeText(ctx, "请填写回收地址", Toast.LENGTH_SHORT).show(); return@YxjButtonAccent }
                        submitting = true
                        scope.launch {
                            try {
                                // All current form values, including the selected bucket type and
                                // count, go into a single create request.
                                NetworkModule.bucketApi.submit(mapOf("contactName" to name, "contactPhone" to phone, "address" to address, "bucketType" to bucketType, "bucketCount" to count, "remark" to remark))
                                Toast.makeText(ctx, "回收申请已提交，我们将尽快联系您", Toast.LENGTH_LONG).show()
                                // Contact fields are kept for another request; setting tab to 1
                                // re-keys the list effect, so the new order is fetched.
                                remark = ""; count = 1; tab = 1
                            } catch (e: Throwable) { Toast.makeText(ctx, e.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
                            // Reached after both success and a caught failure, re-enabling the
                            // button.
                            submitting = false
                        }
                    },
                    modifier = Modifier.width(150.dp), enabled = !submitting, 46,
                )
            }
        } else {
            // Loading takes priority over error, error over empty, and only a non-empty list
            // reaches the LazyColumn.
            if (loadingMine) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("加载中…", color = YxjColor.textHint) }
            else if (mineError != null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("回收单加载失败", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(6.dp)); Text(mineError ?: "请检查网络后重试", color = YxjColor.textHint, fontSize = 12.sp); Spacer(Modifier.height(12.dp)); Text("重新加载", Modifier.clip(RoundedCornerShape(18.dp)).background(YxjColor.primary).clickable { mineRetryKey++ }.padding(horizontal = 18.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp) } }
            else if (mine.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("♻️", fontSize = 40.sp); Spacer(Modifier.height(10.dp)); Text("暂无回收单", color = YxjColor.textHint, fontSize = 13.sp) } }
            else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(mine) { d ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(YxjColor.bgPaper).border(1.dp, YxjColor.stroke.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("♻️", fontSize = 13.sp)
                            Spacer(Modifier.width(6.dp))
                            // A blank type shows as a generic bucket label followed by the count,
                            // e.g. a type of 塑料桶 with count 3 reads 塑料桶 ×3.
                            Text(d.bucketType.orEmpty().ifBlank { "空桶" } + " ×${d.bucketCount}", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // A null status is treated as pending; a status missing from
                            // BUCKET_STATUS is shown as its raw key.
                            val key = d.status ?: "pending"
                            Text(BUCKET_STATUS[key] ?: key, Modifier.clip(RoundedCornerShape(6.dp)).background(YxjColor.primaryLight).padding(horizontal = 8.dp, vertical = 3.dp), color = YxjColor.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("回收人：${d.contactName.orEmpty().ifBlank { "—" }}", color = YxjColor.textSecondary, fontSize = 12.sp)
                        if (!d.address.isNullOrBlank()) Text("${d.address}", color = YxjColor.textHint, fontSize = 11.sp)
                        // A timestamp keeps its first 16 characters, which for an ISO-8601 value
                        // is the date plus hours and minutes, and the T separator becomes a space;
                        // a null value shows an empty line.
                        Text((d.createTime ?: "").take(16).replace("T", " "), color = YxjColor.textHint, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Status keys from the server mapped to display labels, the same mapping listed in the screen's
 * doc comment.
 */
internal val BUCKET_STATUS = mapOf("pending" to "待确认", "confirmed" to "已确认", "picked" to "已上门取", "done" to "已完成", "cancelled" to "已取消")

/** 表单字段行：左标签 + 右 BasicTextField（支持 placeholder） */
@Composable
private fun FieldRow(label: String, value: String, hint: String, single: Boolean = true, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // Rounded bordered card holding an optional label column and the text field side by side.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(YxjColor.bgPaper)
            .border(1.dp, YxjColor.stroke.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty label omits the label column so the field spans the full width, as the remark
        // field uses.
        if (label.isNotBlank()) Text(label, Modifier.width(64.dp).padding(top = 2.dp), color = YxjColor.textSecondary, fontSize = 13.sp)
        // Multi-line fields get a 48 dp minimum height; the decoration box draws the hint only
        // while the value is empty and always draws the inner field so the cursor stays visible.
        BasicTextField(value, onChange, modifier = Modifier.weight(1f).then(if (!single) Modifier.heightIn(min = 48.dp) else Modifier),
            textStyle = TextStyle(color = YxjColor.textPrimary, fontSize = 14.sp), keyboardOptions = KeyboardOptions(keyboardType = keyboard), singleLine = single, cursorBrush = SolidColor(YxjColor.primary),
            decorationBox = { inner -> if (value.isEmpty()) Text(hint, color = YxjColor.textHint, fontSize = 13.sp); inner() })
    }
}

@Composable
private fun Stepper(qty: Int, onDec: () -> Unit, onInc: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Quantity is centred in a fixed 40 dp slot so the buttons stay put as the digit count
        // changes.
        StepBtn("−", onDec); Text(qty.toString(), Modifier.width(40.dp), color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center); StepBtn("＋", onInc)
    }
}
@Composable private fun StepBtn(t: String, onClick: () -> Unit) {
    // Square 32 dp tap target with the glyph centred.
    Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(YxjColor.bgPaperAlt).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(t, color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Fetches the user's orders and reports progress through the setter lambdas; each call takes a new
 * token, and results, errors and the loading reset are applied only when the token is still the
 * latest and isActive still returns true.
 */
private suspend fun loadMine(
    requestToken: MutableIntState,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    isActive: () -> Boolean,
    set: (List<BucketRecycleDto>) -> Unit,
) {
    // Pre-increment hands this call a unique token and makes any earlier call's token stale before
    // the network request starts.
    val token = ++requestToken.intValue
    setLoading(true)
    setError(null)
    try {
        val list = NetworkModule.bucketApi.mine()
        // A list from a superseded call or one arriving after the tab changed is discarded,
        // leaving the newer state intact.
        if (isCurrentServiceRequest(token, requestToken.intValue) && isActive()) set(list)
    } catch (e: CancellationException) {
        // Rethrown so effect cancellation is not reported as a load failure.
        throw e
    } catch (e: Throwable) {
        if (isCurrentServiceRequest(token, requestToken.intValue) && isActive()) {
            // Same fallback text as the address load when the exception carries no message.
            setError(e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试")
        }
    } finally {
        // A stale call leaves the loading flag alone, so the newer call decides when loading ends.
        if (isCurrentServiceRequest(token, requestToken.intValue) && isActive()) setLoading(false)
    }
}
