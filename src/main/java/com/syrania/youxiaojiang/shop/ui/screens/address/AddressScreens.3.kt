package com.syrania.youxiaojiang.shop.ui.screens.address

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.AddressCreateBody
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun locateAddressPosition(context: Context): Location? {
    val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Without either permission this returns null rather than prompting; the screen asks for the
    // permission itself.
    if (!hasFine && !hasCoarse) return null

    return suspendCancellableCoroutine { continuation ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred only when fine permission is held, then network. With coarse only, GPS
        // is tried last, and a SecurityException from that request resolves null below.
        val provider = when {
            hasFine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
        if (provider == null) {
            if (continuation.isActive) continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        val mainHandler = Handler(Looper.getMainLooper())
        // The listener and the timeout runnable refer to each other. The runnable is posted only
        // after the listener is assigned, so it never reads it uninitialised.
        lateinit var listener: LocationListener
        val timeoutRunnable = Runnable {
            manager.removeUpdates(listener)
            if (continuation.isActive) continuation.resume(null)
        }
        listener = LocationListener { location ->
            manager.removeUpdates(listener)
            mainHandler.removeCallbacks(timeoutRunnable)
            // A fix the policy rejects still ends the request: updates were already removed, so it
            // resolves null and no later fix is waited for.
            if (!SERVICE_LOCATION_CAPTURE_POLICY.accepts(location.accuracy, location.time)) {
                if (continuation.isActive) continuation.resume(null)
                return@LocationListener
            }
            if (continuation.isActive) continuation.resume(location)
        }

        // Cancelling the caller stops updates and drops the pending timeout, so neither fires
        // after the coroutine is gone.
        continuation.invokeOnCancellation {
            manager.removeUpdates(listener)
            mainHandler.removeCallbacks(timeoutRunnable)
        }
        try {
            // A zero interval and zero distance ask for the first fix as soon as possible.
            // Callbacks run on the main looper, the same thread as the timeout, and every resume
            // is guarded by isActive, so only the first outcome counts.
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            // The 15 s timeout is posted only after the request succeeds, so a SecurityException
            // leaves no timer pending.
            mainHandler.postDelayed(timeoutRunnable, 15_000)
        } catch (e: SecurityException) {
            if (continuation.isActive) continuation.resume(null)
        }
    }
}

@Composable
private fun FormField(label: String, value: String, placeholder: String, keyboardType: KeyboardType = KeyboardType.Text, onValueChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.Start) {
        Text(text = label, color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = YxjColor.textPrimary, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(YxjColor.primary),
            decorationBox = { inner ->
                Box(modifier = Modifier.fillMaxWidth()) {
                    if (value.isEmpty()) Text(text = placeholder, color = YxjColor.textHint, fontSize = 14.sp)
                    inner()
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}



@Composable
fun AddressEditScreen(addressId: Long?, nav: NavController) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val isEdit = addressId != null && addressId > 0

    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val province = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    val tag = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf<Double?>(null) }
    val latitude = remember { mutableStateOf<Double?>(null) }
    val locating = remember { mutableStateOf(false) }
    val isDefault = remember { mutableStateOf(false) }
    // 编辑已保存地址时，只有读取成功后才显示表单并允许保存。
    val editorState = remember {
        mutableStateOf(if (isEdit) AddressEditorState.Loading else AddressEditorState.Ready)
    }
    // Bumped by every change to province, city, district, street or detail; name, phone, tag and
    // default do not invalidate a position.
    val addressRevision = remember { mutableIntStateOf(0) }
    // 触发重新读取当前地址的重试键。
    val retryKey = remember { mutableStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    // Saveable and never regenerated, so every save attempt from this screen, including retries
    // after a failure or rotation, sends the same id.
    val clientRequestId = rememberSaveable { mutableStateOf(newClientRequestId()) }

    val captureLocation: suspend () -> Unit = capture@{
        // Any edit to an address field during locating bumps the revision. The result is then
        // discarded so a position is never attached to text it wasn't taken for.
        val revisionAtStart = addressRevision.intValue
        locating.value = true
        val location = locateAddressPosition(context)
        locating.value = false
        when {
            revisionAtStart != addressRevision.intValue -> Toast.makeText(
                context,
                "地址内容已变化，请重新定位",
                Toast.LENGTH_LONG
            ).show()
            // Null covers every failure: no permission, no enabled provider, timeout,
            // SecurityException, or a fix rejected by the capture policy.
            location == null -> Toast.makeText(
                context,
                "未取得 100 米内的可靠定位，请移到开阔处后重试",
                Toast.LENGTH_LONG
            ).show()
            else -> {
                latitude.value = location.latitude
                longitude.value = location.longitude
                Toast.makeText(
                    context,
                    "已记录上门位置，精度约 ${location.accuracy.roundToInt()} 米",
                    Toast.LENGTH_SHORT
                ).show()
                Unit
            }
        }
        Unit
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scope.launch { captureLocation() }
        } else Toast.makeText(context, "上门定位需要位置权限", Toast.LENGTH_SHORT).show()
    }

    // Keyed on retryKey so the Error state's reload action reruns the fetch; new addresses skip it
    // and stay Ready.
    LaunchedEffect(addressId, retryKey.value) {
        if (!isEdit) return@LaunchedEffect
        editorState.value = AddressEditorState.Loading
        try {
            val list = NetworkModule.orderApi.addressList()
            val addrs = requireValidAddressList(list)
            // The address is looked up in the full list; an id missing from a valid list is
            // NotFound, not Error.
            val a = addrs.firstOrNull { it.id == addressId }
            if (a != null) {
                name.value = a.name ?: ""
                phone.value = a.phone ?: ""
                province.value = a.province ?: ""
                city.value = a.city ?: ""
                district.value = a.district ?: ""
                street.value = a.street ?: ""
                detail.value = a.detail ?: ""
                // Stored coordinates are loaded as-is without bumping the revision, so an
                // unchanged address keeps its recorded position.
                longitude.value = a.longitude
                latitude.value = a.latitude
                tag.value = a.tag ?: ""
                isDefault.value = a.isDefault == true
                editorState.value = classifyAddressEditorState(
                    found = true,
                    requestFailed = false
                )
            } else {
                editorState.value = classifyAddressEditorState(
                    found = false,
                    requestFailed = false
                )
            }
        } catch (e: Exception) {
            editorState.value = classifyAddressEditorState(
                found = false,
                requestFailed = true
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(YxjColor.bgPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp)
            )
            Text(
                text = if (isEdit) "编辑地址" else "新增地址",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The form and save button exist only in Ready, so an edit can only be saved after the
        // original address was read successfully.
        if (editorState.value != AddressEditorState.Ready) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                when (editorState.value) {
                    AddressEditorState.Loading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = YxjColor.primary) }
                    AddressEditorState.NotFound -> YxjEmpty(
                        title = "地址已不存在",
                        description = "该地址可能已被删除，请返回地址列表",
                        actionText = "返回列表",
                        onAction = { nav.popBackStack() }
                    )
                    AddressEditorState.Error -> YxjEmpty(
                        title = "地址加载失败",
                        description = "未读取到原地址，暂不能保存修改",
                        actionText = "重新加载",
                        onAction = { retryKey.value += 1 }
                    )
                    else -> Unit
                }
            }
        } else {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FormField("收货人", name.value, "请输入姓名") { name.value = it }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            FormField("手机号", phone.value, "请输入手机号", keyboardType = KeyboardType.Phone) {
                // Only digits are kept and input stops at 11; save then requires exactly 11, e.g.
                // "138-0000" becomes "1380000" and is rejected.
                phone.value = it.filter { c -> c.isDigit() }.take(11)
            }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            // 地址内容变化后，已记录的上门定位作废，并使进行中的定位结果失效
            FormField("省/直辖市", province.value, "例如：河北省") {
                // onValueChange can fire with unchanged text. The check keeps a recorded position
                // from being cleared when nothing actually changed.
                if (it != province.value) {
                    province.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            FormField("城市", city.value, "例如：石家庄市") {
                if (it != city.value) {
                    city.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            FormField("区/县", district.value, "例如：长安区") {
                if (it != district.value) {
                    district.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            FormField("街道/乡镇", street.value, "请按真实地址填写") {
                if (it != street.value) {
                    street.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            FormField("详细地址", detail.value, "门牌、楼层、室号") {
                if (it != detail.value) {
                    detail.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "上门定位",
                    color = YxjColor.textPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.width(78.dp)
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (hasServiceLocation(latitude.value, longitude.value)) "已记录上门位置" else "未定位（上门服务前必须完成）",
                        color = if (hasServiceLocation(latitude.value, longitude.value)) YxjColor.success else YxjColor.warning,
                        fontSize = 12.sp
                    )
                    Text(
                        text = "请在该地址现场点击定位，避免师傅无法到场打卡",
                        color = YxjColor.textHint,
                        fontSize = 10.sp
                    )
                }
                Text(
                    text = if (locating.value) "定位中…" else if (hasServiceLocation(latitude.value, longitude.value)) "重新定位" else "定位此地址",
                    color = YxjColor.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !locating.value) {
                        // Only fine permission is checked here. With coarse alone the user is
                        // asked for fine; locateAddressPosition itself also works with coarse.
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) scope.launch { captureLocation() }
                        else locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }.padding(8.dp)
                )
            }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "标签",
                    color = YxjColor.textPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.width(78.dp)
                )
                listOf("家", "公司", "学校", "其他").forEach { t ->
                    Box(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (tag.value == t) YxjColor.primary else YxjColor.bgPaperWarm)
                            .clickable { tag.value = if (tag.value == t) "" else t }
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = t,
                            color = if (tag.value == t) Color.White else YxjColor.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            androidx.compose.material3.HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isDefault.value,
                    onCheckedChange = { isDefault.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = YxjColor.primary)
                )
                Text(text = "设为默认地址", color = YxjColor.textPrimary, fontSize = 13.sp)
            }
        }

            // Disabled while locating so a save cannot go out with coordinates that are about to
            // change.
            YxjGradientButton(
                text = if (saving.value) "保存中…" else "保存",
                onClick = {
                    if (saving.value) return@YxjGradientButton
                    if (name.value.isBlank() || phone.value.length != 11 || province.value.isBlank() || city.value.isBlank() || district.value.isBlank() || detail.value.isBlank()) {
                        Toast.makeText(context, "请填写完整信息", Toast.LENGTH_SHORT).show()
                        return@YxjGradientButton
                    }
                    saving.value = true
                    scope.launch {
                        // saving is reset in finally so a failed request re-enables the button;
                        // success leaves the screen instead.
                        try {
                            val body = AddressCreateBody(
                                name = name.value,
                                phone = phone.value,
                                province = province.value,
                                city = city.value,
                                district = district.value,
                                street = street.value,
                                detail = detail.value,
                                isDefault = isDefault.value,
                                tag = tag.value.ifBlank { null },
                                longitude = longitude.value.takeIf { hasServiceLocation(latitude.value, longitude.value) },
                                latitude = latitude.value.takeIf { hasServiceLocation(latitude.value, longitude.value) },
                                clientRequestId = clientRequestId.value
                            )
                            // The null check lets addressId smart-cast to Long; isEdit alone does
                            // not.
                            if (isEdit && addressId != null) {
                                NetworkModule.orderApi.addressUpdate(addressId, body)
                            } else {
                                NetworkModule.orderApi.addressAdd(body)
                            }
                            nav.popBackStack()
                        } catch (e: Exception) {
                            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
                        } finally {
                            saving.value = false
                        }
                    }
                },
                enabled = !saving.value && !locating.value,
                modifier = Modifier.padding(12.dp).fillMaxWidth()
            )

        }
    }
}


private enum class AddressEditorState { Ready, Loading, NotFound, Error }

/**
 * A failed request wins over found, so Error is reported even if both flags are set.
 */
private fun classifyAddressEditorState(
    found: Boolean,
    requestFailed: Boolean
): AddressEditorState = when {
    requestFailed -> AddressEditorState.Error
    found -> AddressEditorState.Ready
    else -> AddressEditorState.NotFound
}
