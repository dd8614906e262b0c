/*
 * Books an on-site service: it loads the chosen category and an address, collects a demand text
 * and up to nine photos, and submits them with an idempotency key. Category and address each load
 * in a LaunchedEffect keyed on an integer counter that the retry links bump. The address effect
 * also restarts when a selected address id arrives through the back-stack entry's saved state. On
 * submit, the form becomes a ServiceCreateRequestSnapshot, goes through
 * PendingServiceSubmissionStore and is sent by submitPending, which clears the stored record only
 * after the server accepts it. uploadServiceImage straightens EXIF-rotated photos before uploading
 * them.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.ServiceCategoryDto
import com.syrania.youxiaojiang.shop.data.model.formatServiceMoney
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmissionStore
import com.syrania.youxiaojiang.shop.data.store.ServiceCreateRequestSnapshot
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonAccent
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 预约上门服务：服务类型 + 上门地址 + 需求描述 + 现场照片；提交带幂等键，未确认的提交可重试或放弃。 */
@Composable
fun ServiceCreateScreen(categoryId: Long?, nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so every recomposition and every submission uses the same store instance.
    val store = remember { PendingServiceSubmissionStore(ctx) }
    // Read once when the screen enters composition; every store call below uses this value.
    val uid = remember { TokenStore.getUid() }

    // Bumping this counter restarts the category effect; the number itself has no other meaning.
    val categoryRetryKey = remember { mutableIntStateOf(0) }
    val category = remember { mutableStateOf<ServiceCategoryDto?>(null) }
    val categoryLoading = remember { mutableStateOf(true) }
    val categoryError = remember { mutableStateOf<String?>(null) }

    val addressRetryKey = remember { mutableIntStateOf(0) }
    val addr = remember { mutableStateOf<AddressDto?>(null) }
    val preferredAddressId = remember(PreferredAddressIdState)
    val addressLoading = remember { mutableStateOf(true) }
    val addressError = remember { mutableStateOf<String?>(null) }

    val demand = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<String>() }
    val uploading = remember { mutableStateOf(false) }

    // Both values are read from the store at first composition and re-read after a successful
    // submit, so the banner follows the stored record.
    val pendingSubmission = remember { mutableStateOf(store.load(uid)) }
    val hasPendingSubmission = remember { mutableStateOf(store.hasUnconfirmedSubmission(uid)) }
    val showAbandonPendingDialog = remember { mutableStateOf(false) }
    // Blocks submitPending and the submit button from starting a second request while one is in
    // flight.
    val submitting = remember { mutableStateOf(false) }

    // Runs again whenever the retry key changes, and a restart cancels the previous run first. A
    // null categoryId matches no category, so the card shows "未找到该服务类型" rather than an error.
    LaunchedEffect(categoryRetryKey.intValue) {
        categoryLoading.value = true
        categoryError.value = null
        try {
            category.value = NetworkModule.serviceApi.categories().firstOrNull { it.id == categoryId }
        } catch (e: CancellationException) {
            // Rethrown so that a restart, or leaving the screen, cancels quietly instead of
            // showing a failure.
            throw e
        } catch (e: Throwable) {
            // A null or blank message falls back to the generic network hint.
            categoryError.value = e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
        } finally {
            categoryLoading.value = false
        }
    }

    // 地址管理页选中的地址（selectedAddressId）优先于默认地址
    val backEntry = remember { nav.currentBackStackEntry }
    // backEntry is the entry that was current at first composition. Collecting its
    // "selectedAddressId" flow keeps listening for a chosen address. Null values are ignored, so
    // an earlier choice stays until a new id is written.
    LaunchedEffect(backEntry) {
        backEntry?.savedStateHandle?.getStateFlow<Long?>("selectedAddressId", null)?.collect { id ->
            if (id != null) preferredAddressId.value = id
        }
    }

    // Keyed on both the retry key and the preferred id, so a newly chosen address reloads the
    // list. The preferred id wins, then the default, then the first entry. For [A id 1 default, B
    // id 2], preferred 2 gives B and preferred 7 gives A. An empty list gives null and the "暂无地址"
    // row.
    LaunchedEffect(addressRetryKey.intValue, preferredAddressId.value) {
        addressLoading.value = true
        addressError.value = null
        try {
            val list = requireValidAddressList(NetworkModule.orderApi.addressList())
            // The it.id null check stops an entry without an id from matching while the preferred
            // id is also null.
            addr.value = list.firstOrNull { it.id != null && it.id == preferredAddressId.value }
                ?: list.firstOrNull { it.isDefault == true }
                ?: list.firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            addressError.value = e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
        } finally {
            addressLoading.value = false
        }
    }

    // A null uri means the picker closed without a choice. uploading is set before launch, so the
    // add tile is disabled in the same frame.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch { uploadPickedImage(ctx, uri, photos, uploading) }
        }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        ServiceTopBar("预约上门服务", nav)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 未确认的提交：可用原幂等键重试，或放弃本机记录
            if (hasPendingSubmission.value) {
                Column(
                    Modifier.fillMaxWidth().background(YxjColor.warning.copy(alpha = 0.12f))
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text("有一笔服务单提交结果未确认，请先重试提交或放弃本机记录", color = YxjColor.textPrimary, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The resubmit link needs a loaded record, while the abandon link shows
                        // whenever the flag is set.
                        pendingSubmission.value?.let { stored ->
                            Text(
                                if (submitting.value) "提交中…" else "重新提交",
                                Modifier.clickable(enabled = !submitting.value, onClick = SubmitPendingAction(
                                    stored, scope, submitting, ctx, store, uid, nav, pendingSubmission, hasPendingSubmission,
                                )).padding(4.dp),
                                color = YxjColor.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            "放弃本机记录",
                            Modifier.clickable(onClick = OpenAbandonPendingDialog(showAbandonPendingDialog)).padding(4.dp),
                            color = YxjColor.textSecondary, fontSize = 12.sp,
                        )
                    }
                }
            }

            SecTitle("服务类型")
            Box(Modifier.padding(horizontal = 12.dp)) {
                val cat = category.value
                // Loading is checked first, so a stale error is hidden during a retry. A load
                // error and a missing category share one row and one retry link, and only the text
                // differs.
                when {
                    categoryLoading.value -> Text("正在读取服务类型…", color = YxjColor.textHint, fontSize = 12.sp)
                    categoryError.value != null || cat == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (categoryError.value != null) "服务类型读取失败" else "未找到该服务类型",
                            Modifier.weight(1f), color = YxjColor.error, fontSize = 12.sp,
                        )
                        Text("重试", Modifier.clickable(onClick = CategoryRetryIncrement(categoryRetryKey)).padding(6.dp), color = YxjColor.primary, fontSize = 12.sp)
                    }
                    else -> Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(YxjColor.bgPaper).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(cat.icon?.takeIf { it.isNotBlank() } ?: "🛠️", fontSize = 22.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(cat.name ?: "", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // A priceMode of "quote" in any letter case means the price is set on
                        // site; any other value, including null, shows basePrice as a fixed price.
                        Text(
                            if ("quote".equals(cat.priceMode, ignoreCase = true)) "上门报价" else "¥${formatServiceMoney(cat.basePrice)} 固定价",
                            color = YxjColor.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            SecTitle("上门地址")
            Box(Modifier.padding(horizontal = 12.dp)) {
                val a = addr.value
                // Uses the same order as the category box: loading, then error, then no address,
                // then the address card.
                when {
                    addressLoading.value -> Text("正在读取地址…", color = YxjColor.textHint, fontSize = 12.sp)
                    addressError.value != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("地址读取失败", Modifier.weight(1f), color = YxjColor.error, fontSize = 12.sp)
                        Text("重试", Modifier.clickable(onClick = IncrementAddressRetryKey(addressRetryKey)).padding(6.dp), color = YxjColor.primary, fontSize = 12.sp)
                    }
                    a == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("暂无地址，请先添加上门地址", Modifier.weight(1f), color = YxjColor.textHint, fontSize = 12.sp)
                        Text("去添加", Modifier.clickable(onClick = NavigateToAddressesWhenEmpty(nav)).padding(6.dp), color = YxjColor.primary, fontSize = 12.sp)
                        // Refresh bumps the same counter as retry, so it fetches the list again,
                        // for example after an address was added elsewhere.
                        Text("刷新", Modifier.clickable(onClick = IncrementAddressRetryKeyWhenEmpty(addressRetryKey)).padding(6.dp), color = YxjColor.primary, fontSize = 12.sp)
                    }
                    else -> Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(YxjColor.bgPaper).padding(14.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${a.name ?: ""}  ${a.phone ?: ""}", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("编辑", Modifier.clickable(onClick = OpenAddressEdit(addr, nav)).padding(4.dp), color = YxjColor.textSecondary, fontSize = 12.sp)
                            Text("更换", Modifier.clickable(onClick = NavigateToAddresses(nav)).padding(4.dp), color = YxjColor.primary, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // Joined with no separator; null and blank parts are dropped.
                        Text(
                            listOfNotNull(a.province, a.city, a.district, a.street, a.detail).filter { it.isNotBlank() }.joinToString(""),
                            color = YxjColor.textSecondary, fontSize = 12.sp,
                        )
                    }
                }
            }

            SecTitle("需求描述")
            BasicTextField(
                demand.value, DemandTextSetter(demand),
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
                    .background(YxjColor.bgPaper).padding(14.dp).heightIn(min = 90.dp),
                textStyle = TextStyle(color = YxjColor.textPrimary, fontSize = 14.sp),
                cursorBrush = SolidColor(YxjColor.primary),
                decorationBox = { inner -> DemandPlaceholder(demand)(inner) },
            )

            SecTitle("现场照片（选填，最多9张）")
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                photos.forEach { url ->
                    AsyncImage(url, "现场照片", Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(YxjColor.bgPaperAlt))
                }
                // The add tile disappears at nine photos, which caps the count; it cannot be
                // tapped while an upload runs.
                if (photos.size < 9) {
                    Box(
                        Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(YxjColor.bgPaper)
                            .border(1.dp, YxjColor.stroke, RoundedCornerShape(8.dp))
                            .clickable(enabled = !uploading.value) { pickImage.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) { Text(if (uploading.value) "上传中" else "＋ 照片", color = YxjColor.textHint, fontSize = 11.sp) }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        Row(Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("师傅接单后上门，完工验收再付款", Modifier.weight(1f), color = YxjColor.textHint, fontSize = 11.sp)
            YxjButtonAccent(
                text = if (submitting.value) "提交中…" else "提交预约",
                onClick = {
                    val cat = category.value
                    val a = addr.value
                    when {
                        // The checks run in this order and stop at the first failure; a tap during
                        // submission does nothing. A loaded address with id 0 fails at the address
                        // check.
                        submitting.value -> Unit
                        uploading.value -> Toast.makeText(ctx, "照片上传中，请稍候", Toast.LENGTH_SHORT).show()
                        cat?.id == null -> Toast.makeText(ctx, "请选择服务类型", Toast.LENGTH_SHORT).show()
                        a?.id == null || a.id <= 0 -> Toast.makeText(ctx, "请选择上门地址", Toast.LENGTH_SHORT).show()
                        demand.value.isBlank() -> Toast.makeText(ctx, "请描述服务需求", Toast.LENGTH_SHORT).show()
                        else -> {
                            // The demand is trimmed and the photos are copied with toList, so
                            // later edits to the form do not change this request.
                            val snapshot = ServiceCreateRequestSnapshot(cat.id, a.id, demand.value.trim(), photos.toList())
                            // 已有未确认的其它提交时不覆盖，须先重试或放弃
                            val stored = if (store.hasUnconfirmedDifferentRequest(uid, snapshot)) null else store.prepare(uid, snapshot)
                            if (stored == null) {
                                Toast.makeText(ctx, "有未确认的提交，请先重试或放弃本机记录", Toast.LENGTH_LONG).show()
                            } else {
                                // The banner state is set before sending, so if the request fails
                                // the resubmit and abandon options are already on screen.
                                pendingSubmission.value = stored
                                hasPendingSubmission.value = true
                                submitPending(scope, submitting, ctx, store, uid, nav, pendingSubmission, hasPendingSubmission, stored)
                            }
                        }
                    }
                },
                modifier = Modifier.width(150.dp), enabled = !submitting.value, 46,
            )
        }
    }

    if (showAbandonPendingDialog.value) {
        AlertDialog(
            onDismissRequest = DismissAbandonPendingDialog(showAbandonPendingDialog),
            title = { Text("放弃本机重试记录？") },
            text = { Text("服务单可能已提交成功，放弃前请先到「我的服务单」核对，避免重复预约。") },
            confirmButton = {
                TextButton(onClick = AbandonLocalRetries(store, uid, ctx, pendingSubmission, hasPendingSubmission, showAbandonPendingDialog)) {
                    Text("放弃", color = YxjColor.primary)
                }
            },
            dismissButton = {
                TextButton(onClick = DismissAbandonPendingDialog(showAbandonPendingDialog)) { Text("再想想", color = YxjColor.textSecondary) }
            },
        )
    }
}

/**
 * 用保存的幂等键和请求体提交（首次与重试同一路径）；成功后清除本机记录并进入服务单详情，
 * 失败时保留记录以便重试。
 */
internal fun submitPending(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    ctx: Context,
    pendingStore: PendingServiceSubmissionStore,
    userId: Long,
    nav: NavController,
    pendingSubmission: MutableState<PendingServiceSubmission?>,
    hasPendingSubmission: MutableState<Boolean>,
    stored: PendingServiceSubmission,
) {
    // A call while one is running returns here. The flag is set before launch, so a fast double
    // tap cannot start two requests.
    if (submitting.value) return
    submitting.value = true
    scope.launch {
        val created = try {
            // The first attempt and every retry send the same stored idempotency key.
            NetworkModule.serviceApi.create(stored.idempotencyKey, stored.body.toRequestMap())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The stored record is left as it is on failure, so the banner's resubmit can send it
            // again.
            submitting.value = false
            Toast.makeText(ctx, serviceErrorText(e), Toast.LENGTH_LONG).show()
            return@launch
        }
        submitting.value = false
        // The record is cleared only if it still holds this key. The state is then re-read from
        // the store instead of being set to null, so a different record stays visible.
        pendingStore.clearIfMatches(userId, stored.idempotencyKey)
        pendingSubmission.value = pendingStore.load(userId)
        hasPendingSubmission.value = pendingStore.hasUnconfirmedSubmission(userId)
        Toast.makeText(ctx, "预约已提交", Toast.LENGTH_SHORT).show()
        val id = created.id
        // An id above zero opens that order's detail page; a null or non-positive id falls back to
        // the orders list.
        nav.navigate(if (id != null && id > 0) Routes.serviceDetail(id) else Routes.SERVICE_ORDERS, PopUpToServiceHome)
    }
}

/** 读取图片、按 EXIF 方向摆正后上传；返回图片地址，失败为 null。 */
internal suspend fun uploadServiceImage(ctx: Context, uri: Uri): String? = try {
    val resolver = ctx.contentResolver
    // Reading, EXIF parsing, decoding and compressing run on the IO dispatcher. A null stream
    // raises an error that the outer catch turns into null.
    val (bytes, mime) = withContext(Dispatchers.IO) {
        val raw = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("图片读取失败")
        // Each orientation maps to a rotation plus an optional horizontal mirror. Normal,
        // undefined or unknown values give null, and the bytes are sent unchanged.
        val transform = when (ExifInterface(raw.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ServiceExifTransform(0f, true)
            ExifInterface.ORIENTATION_ROTATE_180 -> ServiceExifTransform(180f, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> ServiceExifTransform(180f, true)
            // TRANSPOSE, for example, rotates by 90 degrees and then mirrors horizontally.
            ExifInterface.ORIENTATION_TRANSPOSE -> ServiceExifTransform(90f, true)
            ExifInterface.ORIENTATION_ROTATE_90 -> ServiceExifTransform(90f, false)
            ExifInterface.ORIENTATION_TRANSVERSE -> ServiceExifTransform(270f, true)
            ExifInterface.ORIENTATION_ROTATE_270 -> ServiceExifTransform(270f, false)
            else -> null
        }
        val source = transform?.let { BitmapFactory.decodeByteArray(raw, 0, raw.size) }
        if (transform == null || source == null) {
            raw to (resolver.getType(uri) ?: "image/*")
        } else {
            // setRotate followed by postScale applies the rotation first and the mirror after it.
            val matrix = Matrix().apply {
                setRotate(transform.rotationDegrees)
                if (transform.flipHorizontal) postScale(-1f, 1f)
            }
            // Filtering smooths the rotated pixels; this branch always re-encodes the result as
            // JPEG at quality 90.
            val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            ByteArrayOutputStream().use { out ->
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.toByteArray() to "image/jpeg"
            }
        }
    }
    // The part always goes in the "file" field as "service.jpg", even when unrotated bytes of
    // another type are sent with their own MIME type.
    val part = MultipartBody.Part.createFormData("file", "service.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull()))
    // The extra text part is "service". A missing or non-string "url" in the response gives null.
    NetworkModule.uploadApi.uploadImage(part, "service".toRequestBody("text/plain".toMediaTypeOrNull()))["url"] as? String
} catch (e: CancellationException) {
    // Cancellation propagates; any other failure, whether reading, decoding or network, yields
    // null.
    throw e
} catch (_: Throwable) {
    null
}
