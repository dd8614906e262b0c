/*
 * 申请售后：读取订单商品的售后能力，选择类型、数量、金额，填写原因和说明，先上传图片再提交。
 * Each application is first stored on this device with its idempotency key
 * (PendingAfterSaleSubmissionStore), so a retry sends the same key and the server counts it once.
 * An unfinished earlier application for this item is offered back on entry: restore it, check it
 * in the after-sale centre, or abandon the local record.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleItemDto
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmissionStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.screens.order.OrderPageTopBar
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

private const val MAX_AFTERSALE_PHOTOS = 6

@Composable
fun AftersaleApplyScreen(orderItemId: Long, nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember(ctx) { PendingAfterSaleSubmissionStore(ctx) }
    val uid = remember { TokenStore.getUid() }
    val item = remember { mutableStateOf<CustomerAfterSaleItemDto?>(null) }
    val itemFailed = remember { mutableStateOf(false) }
    val type = remember { mutableStateOf("") }
    val quantity = remember { mutableIntStateOf(1) }
    val amountText = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<String>() }
    val uploading = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val pendingSubmission = remember { mutableStateOf(store.load(uid, orderItemId)) }
    // A stored record that no longer reads back still blocks new applications; it can only be abandoned.
    val hasUnreadablePending = remember {
        mutableStateOf(pendingSubmission.value == null && store.hasUnconfirmedSubmission(uid, orderItemId))
    }
    val pendingRestored = remember { mutableStateOf(false) }
    val showRecoveryDialog = remember { mutableStateOf(pendingSubmission.value != null) }
    val showAbandonConfirmation = remember { mutableStateOf(false) }

    // Re-read whenever the item is cleared, which abandoning the local record also does.
    LaunchedEffect(item.value == null) {
        if (item.value != null || orderItemId <= 0L) return@LaunchedEffect
        itemFailed.value = false
        try {
            item.value = NetworkModule.afterSaleApi.orderItem(orderItemId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            itemFailed.value = true
        }
    }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch { pickAndAddAftersaleImage(ctx, uri, photos, uploading) }
        }
    }

    fun submit() {
        val current = item.value ?: return
        val amount = amountText.value.trim().toBigDecimalOrNull()
        val remaining = current.remainingRefundAmount
        val message = when {
            type.value.isBlank() -> "请选择售后类型"
            amount == null || amount.signum() <= 0 || amount.scale() > 2 -> "请输入正确的金额"
            remaining != null && amount > remaining -> "金额不能超过 ¥${remaining.toPlainString()}"
            reason.value.isBlank() -> "请填写售后原因"
            else -> null
        }
        if (message != null || amount == null) {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            return
        }
        val body = CustomerAfterSaleApplyBody(
            orderItemId = orderItemId,
            quantity = quantity.intValue,
            amount = amount,
            type = type.value,
            reason = reason.value.trim(),
            description = detail.value.trim(),
            images = photos.toList(),
        )
        if (store.hasUnconfirmedDifferentRequest(uid, body)) {
            Toast.makeText(ctx, "有一笔未确认的售后申请与本次内容不同，请先恢复或放弃它", Toast.LENGTH_LONG).show()
            return
        }
        // An existing record for the same request comes back with its stored key.
        val pending = store.prepare(uid, body)
        if (pending == null) {
            Toast.makeText(ctx, "申请内容无效或本机记录保存失败，请检查后重试", Toast.LENGTH_LONG).show()
            return
        }
        pendingSubmission.value = pending
        submitting.value = true
        scope.launch { submitAftersaleApply(pending, store, ctx, nav, pendingSubmission, pendingRestored, submitting) }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        OrderPageTopBar("申请售后", nav)

        val current = item.value
        if (current == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (itemFailed.value || orderItemId <= 0L) {
                    YxjEmpty("售后商品读取失败", "请返回订单重新选择商品")
                } else {
                    CircularProgressIndicator(color = YxjColor.primary)
                }
            }
            return@Column
        }

        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp)) {
            if (hasUnreadablePending.value) {
                FormSection {
                    Text("本机有一笔无法读取的未确认申请，需先放弃本机记录才能重新申请", color = YxjColor.error, fontSize = 12.sp)
                    TextButton(onClick = { showAbandonConfirmation.value = true }) { Text("放弃本机记录") }
                }
            }

            FormSection {
                Text(current.productName ?: "", color = YxjColor.textPrimary, fontSize = 14.sp)
                Text(current.specName ?: "", color = YxjColor.textHint, fontSize = 11.sp)
                Text(
                    "订单 ${current.orderNo ?: current.orderId ?: ""} · 购买 ${current.purchasedQuantity ?: 0} 件 · 可申请 ${current.availableQuantity ?: 0} 件",
                    color = YxjColor.textSecondary, fontSize = 12.sp,
                )
                current.remainingRefundAmount?.let {
                    Text("最多可退 ¥${it.toPlainString()}", color = YxjColor.textSecondary, fontSize = 12.sp)
                }
                current.capabilityMessage?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = YxjColor.textHint, fontSize = 11.sp)
                }
            }

            FormSection("售后类型") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    current.allowedTypes.orEmpty().forEach { t ->
                        FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { Text(aftersaleTypeText(t)) })
                    }
                }
            }

            FormSection("数量") {
                val max = (current.availableQuantity ?: 1).coerceAtLeast(1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { quantity.intValue = (quantity.intValue - 1).coerceAtLeast(1) }) { Text("-") }
                    Text("${quantity.intValue}", fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp))
                    OutlinedButton(onClick = { quantity.intValue = (quantity.intValue + 1).coerceAtMost(max) }) { Text("+") }
                }
            }

            FormSection("金额") {
                OutlinedTextField(
                    value = amountText.value, onValueChange = { amountText.value = it },
                    label = { Text("退款金额") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }

            FormSection("原因与说明") {
                OutlinedTextField(
                    value = reason.value, onValueChange = { reason.value = it.take(200) },
                    label = { Text("售后原因") }, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = detail.value, onValueChange = { detail.value = it.take(500) },
                    label = { Text("补充说明") }, modifier = Modifier.fillMaxWidth(),
                )
            }

            FormSection("图片（${photos.size}/$MAX_AFTERSALE_PHOTOS）") {
                photos.forEach { Text(it.substringAfterLast('/'), color = YxjColor.textSecondary, fontSize = 12.sp) }
                OutlinedButton(
                    onClick = { pickImage.launch("image/*") },
                    enabled = !uploading.value && photos.size < MAX_AFTERSALE_PHOTOS,
                ) { Text(if (uploading.value) "上传中…" else "添加图片") }
            }
        }

        Button(
            onClick = ::submit,
            enabled = !submitting.value && !uploading.value && !hasUnreadablePending.value,
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        ) { AftersaleSubmitLabel(submitting.value) }
    }

    val pending = pendingSubmission.value
    if (showRecoveryDialog.value && pending != null) {
        AlertDialog(
            onDismissRequest = AftersaleApplyNoOp,
            title = { Text("有未确认的售后申请") },
            text = { Text("上次提交的申请结果尚未确认。可恢复后原样重试（不会重复申请），或到售后中心核对。") },
            confirmButton = {
                TextButton(onClick = AftersaleRestorePendingAction(
                    pending, photos, type, quantity, amountText, reason, detail, pendingRestored, showRecoveryDialog,
                )) { Text("恢复") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = AftersaleNavigateAction(nav)) { Text("去核对") }
                    TextButton(onClick = AftersaleShowAbandonAction(showRecoveryDialog, showAbandonConfirmation)) { Text("放弃") }
                }
            },
        )
    }
    if (showAbandonConfirmation.value) {
        AlertDialog(
            onDismissRequest = AftersaleDismissAbandonAction(showAbandonConfirmation, pendingRestored, showRecoveryDialog),
            title = { Text("放弃本机记录？") },
            text = { Text("只删除本机的待确认记录，不会撤回已送达服务端的申请。") },
            confirmButton = {
                TextButton(onClick = AftersaleAbandonLocalAction(
                    store, uid, orderItemId, ctx, pendingSubmission, hasUnreadablePending, pendingRestored,
                    showAbandonConfirmation, showRecoveryDialog, photos, item, type, quantity, amountText, reason, detail,
                )) { Text("确认放弃") }
            },
            dismissButton = {
                TextButton(onClick = AftersaleDismissAbandonAction(showAbandonConfirmation, pendingRestored, showRecoveryDialog)) {
                    Text("取消")
                }
            },
        )
    }
}

@Composable
private fun FormSection(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).padding(12.dp),
    ) {
        if (title != null) {
            Text(title, color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
        }
        content()
    }
}

/** Clears the form and the item, so the item is read again. */
internal fun resetAftersaleForm(
    photos: SnapshotStateList<String>,
    itemState: MutableState<CustomerAfterSaleItemDto?>,
    typeState: MutableState<String>,
    quantityState: MutableIntState,
    amountTextState: MutableState<String>,
    reasonState: MutableState<String>,
    detailState: MutableState<String>,
) {
    photos.clear()
    itemState.value = null
    typeState.value = ""
    quantityState.intValue = 1
    amountTextState.value = ""
    reasonState.value = ""
    detailState.value = ""
}

/** Copies the stored request back into the form, unchanged, so a retry matches it. */
internal fun restorePendingSubmission(
    photos: SnapshotStateList<String>,
    typeState: MutableState<String>,
    quantityState: MutableIntState,
    amountTextState: MutableState<String>,
    reasonState: MutableState<String>,
    detailState: MutableState<String>,
    pendingRestoredState: MutableState<Boolean>,
    showRecoveryDialogState: MutableState<Boolean>,
    pending: PendingAfterSaleSubmission,
) {
    val body = pending.body
    photos.clear()
    photos.addAll(body.images)
    typeState.value = body.type
    quantityState.intValue = body.quantity
    amountTextState.value = body.amount.toPlainString()
    reasonState.value = body.reason
    detailState.value = body.description
    pendingRestoredState.value = true
    showRecoveryDialogState.value = false
}

/** Closes the confirmation; an unrestored record gets its recovery dialog back. */
internal fun dismissAbandonConfirmation(
    showAbandonConfirmationState: MutableState<Boolean>,
    pendingRestoredState: MutableState<Boolean>,
    showRecoveryDialogState: MutableState<Boolean>,
) {
    showAbandonConfirmationState.value = false
    if (!pendingRestoredState.value) showRecoveryDialogState.value = true
}

/** Uploads one picked image; the stored path, or null on any failure. */
internal suspend fun uploadAftersaleImage(context: Context, uri: Uri): String? = try {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("图片读取失败")
    val name = uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "aftersale.jpg"
    val part = MultipartBody.Part.createFormData(
        "file", name, bytes.toRequestBody((resolver.getType(uri) ?: "image/*").toMediaTypeOrNull()),
    )
    NetworkModule.uploadApi.uploadImage(part, "aftersale".toRequestBody("text/plain".toMediaTypeOrNull()))["url"] as? String
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    null
}

/** The reply names the stored application: an id and its application number. */
internal fun afterSaleApplyResultIsAuthoritative(result: CustomerAfterSaleDto): Boolean =
    (result.id ?: 0L) > 0L && !result.refundNo.isNullOrBlank()

/** Only an HTTP 4xx is a clear rejection; anything else may have reached the server. */
internal fun afterSaleFailureIsAmbiguous(error: Throwable): Boolean =
    !(error is HttpException && error.code() in 400..499)
