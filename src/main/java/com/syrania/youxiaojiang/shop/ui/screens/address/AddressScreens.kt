/*
 * Shows and edits the user's saved delivery addresses, and decides whether a device location fix
 * is good enough to store as an address's on-site position. The list screen loads addresses from
 * `NetworkModule.orderApi.addressList()` and shows one of four views: spinner, failure, empty or
 * list. The editor screen, when given an id, fetches the same list, finds the matching entry and
 * fills its form from it. It can then capture a location through `locateAddressPosition` and hand
 * the result to `saveAddress`. A location only counts if it is valid, accurate to 100 m and, when
 * taken from the cache, no more than two minutes old. Editing any address field clears the stored
 * coordinates and bumps `addressRevision`, so a location request that finishes after the edit is
 * discarded.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjCard
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A failed request takes priority over the found flag. For example, found=true with
 * requestFailed=true still yields Error, and Ready is returned only when the request succeeded and
 * the id was found.
 */
internal fun classifyAddressEditorState(found: Boolean, requestFailed: Boolean): AddressEditorState =
    when {
        requestFailed -> AddressEditorState.Error
        found -> AddressEditorState.Ready
        else -> AddressEditorState.NotFound
    }

/** 收货地址列表：加载中、加载失败、无地址与地址列表四种状态。 */
@Composable
fun AddressListScreen(nav: NavController) {
    // The context is captured here so that later coroutines and callbacks can use it for toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<AddressDto>>(emptyList()) }
    // Incrementing this key restarts the `LaunchedEffect` below, which reloads the list. Both
    // retry buttons on this screen write to it.
    val refreshKey = remember { mutableStateOf(0) }
    val loadState = remember { mutableStateOf(AddressPageState.Loading) }
    // The effect runs once when the screen enters composition, with key 0. It runs again on every
    // retry; a reload that is still running is cancelled when the key changes.
    LaunchedEffect(refreshKey.value) {
        // The state is reset to Loading only when nothing is held yet. A retry over an existing
        // list therefore keeps the rows on screen instead of falling back to the spinner.
        if (list.value.isEmpty()) loadState.value = AddressPageState.Loading
        try {
            // Any exception from the request or from `requireValidAddressList` skips both
            // assignments, so the previously held list stays untouched and only the state becomes
            // Error.
            list.value = requireValidAddressList(NetworkModule.orderApi.addressList())
            loadState.value = AddressPageState.Ready
        } catch (_: Exception) { loadState.value = AddressPageState.Error }
    }
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(Modifier.fillMaxWidth().background(YxjColor.primary)
            .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
            Text("收货地址", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        when {
            // The branch order matters. The spinner and the failure view appear only while the
            // list is empty. An empty list with Ready shows the add-address prompt. Any non-empty
            // list is shown, even after a failed refresh.
            loadState.value == AddressPageState.Loading && list.value.isEmpty() -> Box(
                Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
            // This view appears on the first load failing, or on a refresh failing while no list
            // was held. Its action bumps `refreshKey` to retry.
            loadState.value == AddressPageState.Error && list.value.isEmpty() -> Box(
                Modifier.weight(1f), Alignment.TopStart) {
                YxjEmpty(
                    "地址加载失败",
                    "未能读取云端地址，请检查网络后重试",
                    "重新加载",
                    { refreshKey.value++ },
                )
            }
            // This branch is reached with Ready and an empty list, because Loading and Error with
            // an empty list are caught above.
            list.value.isEmpty() -> Box(Modifier.weight(1f), Alignment.TopStart) {
                YxjEmpty(
                    "暂无收货地址",
                    "添加常用地址下单更便捷",
                    "新增地址",
                    { nav.navigate(Routes.addressEdit()) },
                )
            }
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                // When a refresh fails while older data is shown, an error card with its own retry
                // button is placed above the rows.
                if (loadState.value == AddressPageState.Error) {
                    item { AddressLoadErrorItem(refreshKey) }
                }
                // Rows are built by position index into `list.value`, with no stable key. The list
                // state itself is passed along as well.
                items(list.value.size) { AddressListItem(it, list.value, nav, scope, context, list) }
            }
        }
        // The add button stays at the bottom in every state, including loading and failure. It
        // navigates with `Routes.addressEdit()` called with no argument.
        YxjGradientButton("+ 新增收货地址", { nav.navigate(Routes.addressEdit()) },
            Modifier.padding(12.dp).fillMaxWidth())
    }
}

/**
 * Loading and Error change the view only while the held list is empty. With data present, Error
 * adds the retry card and Loading shows nothing extra.
 */
private enum class AddressPageState {
    Loading,
    Ready,
    Error,
}

/**
 * Incrementing the shared `refreshKey` restarts the list screen's loading effect. The rows already
 * shown stay visible while that reload runs.
 */
@Composable
private fun AddressLoadErrorItem(refreshKey: MutableState<Int>) {
    YxjCard(Modifier.padding(bottom = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("刷新地址失败，仍先显示云端已验证的数据。", fontSize = 12.sp, color = YxjColor.dangerOrange)
            TextButton(onClick = { refreshKey.value++ }) {
                Text("重新加载")
            }
        }
    }
}

// Card for one saved address: contact details, tag, default marker and the
// edit, set-default and delete actions.
@Composable
internal fun AddressCard(
    dto: AddressDto,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit,
) {
    // The whole card calls `onSelect` when tapped. The edit icon and the two action texts have
    // their own clickable modifiers, so taps inside those areas trigger their own callbacks
    // instead.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onSelect)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dto.name.orEmpty(),
                color = YxjColor.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(dto.phone.orEmpty(), color = YxjColor.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // The tag badge is drawn only when `tag` is non-null. An empty string still produces
            // an empty badge.
            dto.tag?.let { tag ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.primaryLight.copy(alpha = 0.3f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(tag, color = YxjColor.primary, fontSize = 10.sp)
                }
            }
            // Only an explicit `true` marks the card as default, so a null `isDefault` is treated
            // as not default.
            if (dto.isDefault == true) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.hot.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("默认", color = YxjColor.hot, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp).clickable(onClick = onEdit), tint = YxjColor.textHint)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(16.dp), tint = YxjColor.primary)
            Spacer(Modifier.width(4.dp))
            // The full address is the five parts joined with no separator. Only `street` is
            // wrapped in `orEmpty()`.
            Text(
                "${dto.province}${dto.city}${dto.district}${dto.street.orEmpty()}${dto.detail}",
                color = YxjColor.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The set-default action is hidden on the card that is already the default, so it can
            // only be offered for non-default entries.
            if (dto.isDefault != true) {
                Text(
                    "设为默认",
                    modifier = Modifier.clickable(onClick = onSetDefault).padding(8.dp),
                    color = YxjColor.primary,
                    fontSize = 11.sp,
                )
            }
            Text(
                "删除",
                modifier = Modifier.clickable(onClick = onDelete).padding(8.dp),
                color = YxjColor.textHint,
                fontSize = 11.sp,
            )
        }
    }
}

// Location checks used by the address screens to find a usable service position.

private const val MaxServiceLocationFixAgeMillis = 2 * 60 * 1000L

/**
 * A fix whose reported accuracy radius is above this many meters is rejected. Exactly 100 m still
 * passes.
 */
private const val MaxServiceLocationAccuracyMeters = 100f

/**
 * This caps how long `locateAddressPosition` waits for a live fix once no usable cached fix
 * exists. After 15 000 ms it returns null.
 */
private const val ServiceLocationFixTimeoutMillis = 15_000L

/** Coordinates must be finite, within range and not both zero. */
fun hasServiceLocation(latitude: Double?, longitude: Double?): Boolean =
    latitude != null &&
        longitude != null &&
        !latitude.isNaN() &&
        !longitude.isNaN() &&
        !latitude.isInfinite() &&
        !longitude.isInfinite() &&
        latitude in -90.0..90.0 &&
        longitude in -180.0..180.0 &&
        !(latitude == 0.0 && longitude == 0.0)

/** Uses the best fresh cached fix if there is one; otherwise waits a limited time for a new fix. */
private suspend fun locateAddressPosition(ctx: Context): Location? {
    // Without a location service, null is returned at once. The caller shows this the same way as
    // a failed fix.
    val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return null
    // GPS is listed first. When cached fixes tie on accuracy, `minByOrNull` keeps the first one,
    // so the GPS fix wins the tie.
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    )
    // If `isProviderEnabled` throws for a provider, that provider is treated as disabled instead
    // of failing the whole lookup.
    val enabledProviders = providers.filter { provider ->
        runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
    }
    // Each enabled provider's last known fix is read, and any read that throws is skipped. Fixes
    // that are inaccurate or older than two minutes are dropped. The fix with the smallest
    // accuracy radius is kept, then its age is checked again against a fresh clock reading.
    val cachedFix = enabledProviders
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .filter { location -> isFreshAccurateServiceLocation(location) }
        .minByOrNull { it.accuracy }
        ?.takeIf {
            (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000L in
                0..MaxServiceLocationFixAgeMillis
        }
    if (cachedFix != null) return cachedFix

    // With no enabled provider there is nothing to listen to, so null is returned without starting
    // the timed wait.
    if (enabledProviders.isEmpty()) return null
    // When the 15 s timeout expires, the inner suspension is cancelled, which runs the
    // cancellation handler that unregisters the listener. The timeout then yields null.
    return withTimeoutOrNull(ServiceLocationFixTimeoutMillis) {
        // The listener is declared `lateinit` so that its own body can pass itself to
        // `removeUpdates` once a good fix arrives.
        suspendCancellableCoroutine<Location?> { continuation ->
            lateinit var listener: LocationListener
            // Updates that fail the accuracy check are ignored and the wait continues. The
            // `isActive` check stops a second accurate update, for example from the other
            // provider, from resuming the coroutine twice.
            listener = LocationListener { location ->
                if (isAccurateServiceLocation(location) && continuation.isActive) {
                    @Suppress("DEPRECATION")
                    runCatching { manager.removeUpdates(listener) }
                    continuation.resume(location)
                }
            }
            // This covers both the timeout and the cancellation of the calling scope, so the
            // listener is removed on every path that does not end with an accepted fix.
            continuation.invokeOnCancellation {
                @Suppress("DEPRECATION")
                runCatching { manager.removeUpdates(listener) }
            }
            // This stays false unless at least one `requestLocationUpdates` call returned without
            // throwing. A call that throws is swallowed by `runCatching`, and `requested` stays
            // false.
            var requested = false
            enabledProviders.forEach { provider ->
                runCatching {
                    // A minimum interval of 0 ms and a distance of 0 m ask each provider for
                    // updates as often as it can deliver them. Callbacks run on the main looper,
                    // so they arrive one at a time.
                    @Suppress("DEPRECATION")
                    manager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                    requested = true
                }
            }
            // If no provider accepted the registration, the wait ends immediately with null
            // instead of sitting until the 15 s timeout.
            if (!requested && continuation.isActive) continuation.resume(null)
        }
    }
}

/**
 * Checks coordinates and accuracy only, not age. It is used for live updates, which have just been
 * delivered.
 */
fun isAccurateServiceLocation(location: Location): Boolean =
    isAcceptableServiceLocationFix(
        latitude = location.latitude,
        longitude = location.longitude,
        hasAccuracy = location.hasAccuracy(),
        accuracyMeters = location.accuracy,
    )

/**
 * The current time is a parameter with a default, so callers can check freshness against a fixed
 * clock. A fix without a positive `elapsedRealtimeNanos` is never considered fresh.
 */
fun isFreshAccurateServiceLocation(
    location: Location,
    nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
): Boolean =
    isAccurateServiceLocation(location) &&
        location.elapsedRealtimeNanos > 0 &&
        isFreshServiceLocationTimestamp(location.elapsedRealtimeNanos, nowElapsedRealtimeNanos)

/**
 * The age is computed on the monotonic elapsed-realtime clock. For example, captured at 1 000 000
 * 000 ns and now at 61 000 000 000 ns gives 60 000 ms, which is fresh. A capture time after now
 * gives a negative age and is rejected.
 */
fun isFreshServiceLocationTimestamp(capturedNanos: Long, nowNanos: Long): Boolean {
    if (capturedNanos <= 0L || nowNanos <= 0L) return false
    // Integer division truncates toward zero. A gap of 120 000 999 999 ns therefore becomes 120
    // 000 ms and still passes the two-minute limit.
    val ageMillis = (nowNanos - capturedNanos) / 1_000_000L
    return ageMillis in 0..MaxServiceLocationFixAgeMillis
}

/**
 * The coordinates must pass `hasServiceLocation`, and an accuracy value must be present. For
 * example, accuracy 0f fails, 100f passes and 100.5f fails.
 */
fun isAcceptableServiceLocationFix(
    latitude: Double,
    longitude: Double,
    hasAccuracy: Boolean,
    accuracyMeters: Float,
): Boolean =
    hasServiceLocation(latitude, longitude) &&
        hasAccuracy &&
        accuracyMeters > 0f &&
        accuracyMeters <= MaxServiceLocationAccuracyMeters

/**
 * The field is single-line. The placeholder is drawn underneath the input only while `value` is
 * empty, and it disappears with the first typed character.
 */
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



/**
 * In create mode the form starts Ready and empty. In edit mode it is hidden until the saved
 * address has been loaded.
 */
@Composable
fun AddressEditScreen(addressId: Long?, nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null or non-positive id means creating a new address. For example, id 0 behaves exactly
    // like no id.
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
    // Every real change to a province, city, district, street or detail field increments this
    // counter. `captureLocation` compares it before and after its wait.
    val addressRevision = remember { mutableIntStateOf(0) }
    // 触发重新读取当前地址的重试键。
    val retryKey = remember { mutableStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    // Unlike the other fields, this value is kept through `rememberSaveable`, so it survives state
    // restoration. It is passed to `saveAddress` unchanged.
    val clientRequestId = rememberSaveable(init = ClientRequestIdState)

    // The revision is snapshotted before the potentially 15 s wait. If the user edits the address
    // meanwhile, for example the revision goes from 3 to 4, the fix is dropped and the user is
    // told to locate again.
    val captureLocation: suspend () -> Unit = capture@{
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
            // A null result covers a missing location service, no enabled provider, no usable fix
            // before the timeout, and failed registrations.
            location == null -> Toast.makeText(
                context,
                "未取得 100 米内的可靠定位，请移到开阔处后重试",
                Toast.LENGTH_LONG
            ).show()
            else -> {
                // Coordinates are stored only on this path, so a failed or stale attempt never
                // overwrites an earlier recorded position.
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
    // This launcher is used only when fine location has not been granted yet. On a grant it starts
    // the capture directly; on a denial it shows a toast and changes no state.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scope.launch { captureLocation() }
        } else Toast.makeText(context, "上门定位需要位置权限", Toast.LENGTH_SHORT).show()
    }

    // The effect reruns when the id changes or when the retry key is bumped from the Error view.
    // In create mode it exits without touching any state.
    LaunchedEffect(addressId, retryKey.value) {
        if (!isEdit) return@LaunchedEffect
        // The state is reset first so that a retry shows the spinner rather than the previous
        // error view.
        editorState.value = AddressEditorState.Loading
        try {
            // The single address is found by fetching the whole list and matching on id. A missing
            // id ends in NotFound, not Error.
            val list = NetworkModule.orderApi.addressList()
            val addrs = requireValidAddressList(list)
            val a = addrs.firstOrNull { it.id == addressId }
            if (a != null) {
                // Missing text fields become empty strings. Coordinates keep their nullable values
                // as received, and their validity is judged later by `hasServiceLocation`.
                name.value = a.name ?: ""
                phone.value = a.phone ?: ""
                province.value = a.province ?: ""
                city.value = a.city ?: ""
                district.value = a.district ?: ""
                street.value = a.street ?: ""
                detail.value = a.detail ?: ""
                longitude.value = a.longitude
                latitude.value = a.latitude
                tag.value = a.tag ?: ""
                // These assignments bypass the form callbacks, so loading an address does not bump
                // `addressRevision` or clear the coordinates.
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
            // Any exception from the request or validation maps to Error. That view offers a retry
            // and never shows the form, so nothing can be saved.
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

        // The form and the save button exist only in the Ready state. This is what blocks saving
        // before an existing address has been read.
        if (editorState.value != AddressEditorState.Ready) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // The `else` branch is needed to complete the `when`. Ready itself never reaches
                // this point because of the check above.
                when (editorState.value) {
                    AddressEditorState.Loading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = YxjColor.primary) }
                    AddressEditorState.NotFound -> YxjEmpty(
                        title = "地址已不存在",
                        desc = "该地址可能已被删除，请返回地址列表",
                        actionText = "返回列表",
                        onAction = { nav.popBackStack() }
                    )
                    AddressEditorState.Error -> YxjEmpty(
                        title = "地址加载失败",
                        desc = "未读取到原地址，暂不能保存修改",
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
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            FormField("手机号", phone.value, "请输入手机号", keyboardType = KeyboardType.Phone) {
                // Non-digits are removed and the result is cut to 11 characters. For example,
                // pasting "+86 138-0013-8000" keeps "8613800138000" and then becomes
                // "86138001380". Saving requires exactly 11 digits.
                phone.value = it.filter { c -> c.isDigit() }.take(11)
            }
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            // 地址内容变化后，已记录的上门定位作废，并使进行中的定位结果失效
            FormField("省/直辖市", province.value, "例如：河北省") {
                // Only a real change clears the coordinates and bumps the revision. A callback
                // carrying the same text leaves a recorded location intact.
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
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            FormField("详细地址", detail.value, "门牌、楼层、室号") {
                if (it != detail.value) {
                    detail.value = it
                    longitude.value = null
                    latitude.value = null
                    addressRevision.intValue += 1
                }
            }
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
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
                    // The status is recomputed from the stored coordinates every time. Loaded
                    // values that are null, out of range or both zero therefore show as not
                    // located.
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
                // The label reflects three states: locating, located and not located. The tap is
                // disabled while locating, so only one capture can run at a time.
                Text(
                    text = if (locating.value) "定位中…" else if (hasServiceLocation(latitude.value, longitude.value)) "重新定位" else "定位此地址",
                    color = YxjColor.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !locating.value) {
                        // Only fine location is checked and requested. If it is already granted,
                        // the capture starts directly without going through the launcher.
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) scope.launch { captureLocation() }
                        else locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }.padding(8.dp)
                )
            }
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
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
                // The chosen chip text itself is stored as the tag. Tapping the selected chip
                // again clears the tag to an empty string, so at most one tag is set.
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
            HorizontalDivider(color = YxjColor.divider, thickness = 0.5.dp)
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The default flag is kept only in local state here and is passed to `saveAddress`
                // along with the other fields.
                Checkbox(
                    checked = isDefault.value,
                    onCheckedChange = { isDefault.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = YxjColor.primary)
                )
                Text(text = "设为默认地址", color = YxjColor.textPrimary, fontSize = 13.sp)
            }
        }

            // Name, province, city, district and detail must be non-blank, and the phone must be
            // exactly 11 digits. Street, tag and location are not checked here. The button is
            // disabled while saving or locating. The early return also guards a second tap that
            // lands before the disabled state has recomposed.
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
                        // saveAddress resets saving in finally so a failed request re-enables the
                        // button; success leaves the screen instead.
                        saveAddress(isEdit, addressId, context, nav, name, phone, province, city, district,
                            street, detail, tag, isDefault, longitude, latitude, clientRequestId, saving)
                    }
                },
                enabled = !saving.value && !locating.value,
                modifier = Modifier.padding(12.dp).fillMaxWidth()
            )

        }
    }
}

private fun setAddressListValue(state: MutableState<List<AddressDto>>, list: List<AddressDto>) {
    state.value = list
}

private fun setAddressPageValue(state: MutableState<AddressPageState>, state1: AddressPageState) {
    state.value = state1
}

private fun setAddressEditField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditNumber1(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun setAddressEditNumber2(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun setAddressEditField8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditorState(state: MutableState<AddressEditorState>, state1: AddressEditorState) {
    state.value = state1
}

private fun setAddressEditIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}
