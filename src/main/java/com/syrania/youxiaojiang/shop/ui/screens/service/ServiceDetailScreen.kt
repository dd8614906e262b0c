/*
 * Shows one service order fetched by id, with its progress, provider, details, photos and charges,
 * and lets the user confirm a quote, confirm acceptance or cancel. All screen state lives in
 * remembered MutableState holders created in ServiceDetailScreen, which are handed to helper
 * objects and to reload, so every refresh path writes into the same fields. Loading runs at first
 * composition, when the screen resumes after its first resume, when ChatWs.serviceStatus emits,
 * and from retry taps. reload numbers each request with requestToken, so a newer call can keep an
 * older response from overwriting state, and each action dialog is driven by its own boolean flag.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceAcceptanceContract
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import com.syrania.youxiaojiang.shop.data.model.formatServiceMoney
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonAccent
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 服务单详情：进度 + 师傅 + 照片 + 费用；确认报价 / 确认验收（含货到付款）/ 取消。 */
@Composable
fun ServiceDetailScreen(id: Long, nav: NavController) {
    // Captured once per composition and passed to the dial and action helpers, which need a
    // Context outside composable scope.
    val ctx = LocalContext.current
    // Launches tied to this scope are cancelled when the screen leaves composition, so refreshes
    // started from observers or clicks do not outlive it.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    val order = remember { mutableStateOf<ServiceOrderDto?>(null) }
    // Counter shared by every reload call on this screen; each call increments it and keeps its
    // own copy to detect whether it is still the latest request.
    val requestToken = remember { mutableIntStateOf(0) }
    // Starts true so the first frame, with order still null, shows the spinner instead of the
    // failure branch.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val notFound = remember { mutableStateOf(false) }
    // Separate from loadError: this one only drives the retry banner shown above data that is
    // already on screen.
    val refreshError = remember { mutableStateOf<String?>(null) }
    // Disables the cancel, quote and acceptance controls while set; it is also handed to the
    // status-push collector.
    val busy = remember { mutableStateOf(false) }
    val cancelDialog = remember { mutableStateOf(false) }
    val cancelReason = remember { mutableStateOf("") }
    val confirmDoneDialog = remember { mutableStateOf(false) }
    val confirmQuoteDialog = remember { mutableStateOf(false) }
    // A non-null URL opens the full-size preview dialog at the bottom of the screen; clearing it
    // closes the dialog.
    val previewPhoto = remember { mutableStateOf<String?>(null) }

    // Keyed on id, so a new id cancels the running load and starts another; the constructed
    // ForcedReload object is invoked immediately inside the effect's coroutine.
    LaunchedEffect(id) { ForcedReload(id, order, requestToken, loading, loadError, notFound, refreshError)() }

    DisposableEffect(lifecycleOwner) {
        // 首次 ON_RESUME 与首次加载重合，只记录；之后（如从拨号返回）静默刷新
        var hasSeenResume = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (hasSeenResume) {
                    // Refreshes run in the remembered scope because the observer callback is not a
                    // coroutine.
                    scope.launch { PlainReload(id, order, requestToken, loading, loadError, notFound, refreshError)() }
                } else {
                    hasSeenResume = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the DisposableEffect block, this value is the
        // DisposableEffectResult whose dispose runs when lifecycleOwner changes or the screen
        // leaves composition.
        ObserverDisposableEffect(lifecycleOwner, observer)
    }

    // 本单的状态推送触发静默刷新
    LaunchedEffect(id) {
        // collect suspends for as long as the effect lives; a change of id restarts it with a
        // collector built for the new id.
        ChatWs.serviceStatus.collect(ReloadWhenIdEmitted(id, busy, order, requestToken, loading, loadError, notFound, refreshError))
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        ServiceTopBar("服务单详情", nav)
        val dto = order.value
        // Branch order matters: with no order yet, loading wins over notFound, and notFound wins
        // over the generic failure view; any non-null order shows the content even while a load is
        // running.
        when {
            dto == null && loading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = YxjColor.primary, strokeWidth = 2.dp)
            }
            dto == null && notFound.value -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("服务单不存在或已删除", color = YxjColor.textHint, fontSize = 13.sp)
            }
            dto == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("服务单加载失败", color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(loadError.value ?: "请检查网络后重试", color = YxjColor.textHint, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "重新加载",
                        Modifier.clip(RoundedCornerShape(18.dp)).background(YxjColor.primary)
                            .clickable { scope.launch { ForcedReload(id, order, requestToken, loading, loadError, notFound, refreshError)() } }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        color = Color.White, fontSize = 12.sp,
                    )
                }
            }
            else -> {
                // Every status comparison below uses this key, such as "quoted", "to_accept",
                // "done" or "canceled", rather than the raw dto.status.
                val status = serviceStatusKey(dto.status)
                // Cash-on-delivery is on if codFlag is true or payMethod matches "cod" in any
                // case; "COD" counts, and a null payMethod does not.
                val acceptingCod = dto.codFlag == true || dto.payMethod.equals("cod", ignoreCase = true)
                // A missing reported amount becomes 0.0 before it is passed to the acceptance
                // action.
                val acceptingAmount = dto.codReportedAmount ?: 0.0
                // The banner only appears when an order is already shown, so a failed silent
                // refresh keeps the stale data visible with a retry strip.
                if (refreshError.value != null) {
                    Text(
                        "服务进度刷新失败，点此重试",
                        Modifier.fillMaxWidth().background(YxjColor.error.copy(alpha = 0.08f))
                            .clickable { scope.launch { PlainReload(id, order, requestToken, loading, loadError, notFound, refreshError)() } }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                        color = YxjColor.error, fontSize = 12.sp,
                    )
                }
                // weight(1f) makes the scrolling details take the leftover height, keeping the
                // action bar pinned below them.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // 状态 + 进度
                    DetailCard {
                        Text(svcStatusText(dto.status), color = svcStatusColor(dto.status), fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(4.dp))
                        Text(svcStatusSub(dto.status), color = YxjColor.textSecondary, fontSize = 12.sp)
                        val step = svcStep(dto.status)
                        // A negative step hides the progress row entirely.
                        if (step >= 0) {
                            Spacer(Modifier.height(12.dp))
                            Row(Modifier.fillMaxWidth()) {
                                listOf("已下单", "已接单", "已上门", "服务中", "验收").forEachIndexed { i, label ->
                                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                        // Dots and labels up to and including step are
                                        // highlighted; with step 2 the first three of the five
                                        // stages are lit.
                                        Box(Modifier.size(10.dp).clip(RoundedCornerShape(50)).background(if (i <= step) YxjColor.primary else YxjColor.stroke))
                                        Spacer(Modifier.height(4.dp))
                                        Text(label, color = if (i <= step) YxjColor.textPrimary else YxjColor.textHint, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                    // 师傅
                    if (!dto.providerName.isNullOrBlank() || !dto.providerPhone.isNullOrBlank()) {
                        DetailCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("服务师傅：${dto.providerName ?: "—"}", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 14.sp)
                                // The contact button is only offered when a phone number exists.
                                if (!dto.providerPhone.isNullOrBlank()) {
                                    Text(
                                        "联系师傅",
                                        Modifier.clip(RoundedCornerShape(14.dp)).background(YxjColor.primaryLight)
                                            .clickable(onClick = DialProvider(this, ctx, dto)).padding(horizontal = 12.dp, vertical = 5.dp),
                                        color = YxjColor.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                    // 服务信息
                    DetailCard {
                        InfoLine("服务单号", dto.serviceNo)
                        InfoLine("服务类型", dto.categoryName)
                        // Null parts are dropped before joining, so only a name gives just the
                        // name, and neither gives an empty string that InfoLine shows as a dash.
                        InfoLine("联系人", listOfNotNull(dto.contactName, dto.contactPhone).joinToString(" "))
                        InfoLine("上门地址", dto.serviceAddress)
                        InfoLine("需求描述", dto.demandDesc)
                        // Replacing the T separator and keeping 16 characters shortens an
                        // ISO-style timestamp to date, hours and minutes.
                        InfoLine("下单时间", dto.createTime?.replace("T", " ")?.take(16))
                        // The cancel reason row is only shown for canceled orders.
                        if (status == "canceled") InfoLine("取消原因", dto.cancelReason)
                    }
                    // 照片
                    PhotoRow("现场照片", splitServicePhotos(dto.photos), PreviewPhotoSelected(previewPhoto))
                    PhotoRow("施工前", splitServicePhotos(dto.photosBefore), PreviewBeforeAfterPhotoSelected(previewPhoto))
                    PhotoRow("完工后", splitServicePhotos(dto.photosAfter), PreviewBeforeAfterPhotoSelected(previewPhoto))
                    // 费用
                    DetailCard {
                        // Only priceMode "quote", in any case, shows the quoted amount; any other
                        // value, including null, falls to the fixed-price line.
                        if ("quote".equals(dto.priceMode, ignoreCase = true)) {
                            // A quote-mode order with no quotedAmount yet shows a pending label
                            // instead of a price.
                            InfoLine("师傅报价", dto.quotedAmount?.let { "¥${formatServiceMoney(it)}" } ?: "待报价")
                        } else {
                            InfoLine("固定价", "¥${formatServiceMoney(dto.basePrice)}")
                        }
                        // Parts and labour lines only appear for amounts above zero; null counts
                        // as 0.0.
                        if ((dto.partsAmount ?: 0.0) > 0) InfoLine("配件费", "¥${formatServiceMoney(dto.partsAmount)}")
                        if ((dto.laborAmount ?: 0.0) > 0) InfoLine("人工费", "¥${formatServiceMoney(dto.laborAmount)}")
                        // Total shows a dash when it is null or not positive.
                        InfoLine("合计", if ((dto.totalAmount ?: 0.0) > 0) "¥${formatServiceMoney(dto.totalAmount)}" else "—")
                        // The cash-on-delivery note is limited to the to_accept and done states.
                        if (acceptingCod && (status == "to_accept" || status == "done")) {
                            Spacer(Modifier.height(6.dp))
                            Text(ServiceAcceptanceContract.codText(dto), color = YxjColor.dangerOrange, fontSize = 12.sp)
                        }
                    }
                }
                // 底部操作
                val canCancel = status in setOf("created", "dispatching", "accepted", "quoted")
                // Being in to_accept is not enough; ServiceAcceptanceContract.canAccept must also
                // pass for this dto.
                val canAccept = status == "to_accept" && ServiceAcceptanceContract.canAccept(dto)
                // The action bar is omitted when no action applies, such as for canceled orders.
                if (canCancel || status == "quoted" || canAccept) {
                    Row(
                        Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (canCancel) {
                            Text(
                                "取消服务单",
                                Modifier.clickable(enabled = !busy.value) { cancelDialog.value = true }.padding(8.dp),
                                color = YxjColor.textSecondary, fontSize = 13.sp,
                            )
                        }
                        if (status == "quoted") {
                            YxjButtonAccent("确认报价", { confirmQuoteDialog.value = true }, Modifier.width(130.dp), !busy.value, 42)
                        }
                        if (canAccept) {
                            // The label switches to the payment wording whenever cash-on-delivery
                            // is on, matching the dialog text below.
                            YxjButtonAccent(if (acceptingCod) "确认付款验收" else "确认验收", { confirmDoneDialog.value = true }, Modifier.width(140.dp), !busy.value, 42)
                        }
                    }
                }

                if (confirmQuoteDialog.value) {
                    AlertDialog(
                        onDismissRequest = ServiceDetailDismissQuoteDialog(confirmQuoteDialog),
                        title = { Text("确认报价") },
                        text = { Text("师傅报价 ¥${formatServiceMoney(dto.quotedAmount ?: dto.totalAmount)}，确认后师傅将继续施工。") },
                        confirmButton = {
                            TextButton(onClick = ServiceDetailConfirmAction(scope, confirmQuoteDialog, busy, ctx, id, order, requestToken, loading, loadError, notFound, refreshError)) {
                                Text("确认", color = YxjColor.primary)
                            }
                        },
                        dismissButton = { TextButton(onClick = ServiceDetailDismissQuoteDialog(confirmQuoteDialog)) { Text("再想想", color = YxjColor.textSecondary) } },
                    )
                }
                if (confirmDoneDialog.value) {
                    AlertDialog(
                        onDismissRequest = CloseConfirmDoneDialog(confirmDoneDialog),
                        title = { Text("确认验收") },
                        text = { Text(if (acceptingCod) ServiceAcceptanceContract.codText(dto) else "请确认服务已完成并验收合格。") },
                        confirmButton = {
                            TextButton(onClick = ConfirmDoneClick(scope, confirmDoneDialog, busy, acceptingCod, acceptingAmount, ctx, id, order, requestToken, loading, loadError, notFound, refreshError)) {
                                ConfirmDoneButtonText(acceptingCod)
                            }
                        },
                        dismissButton = { TextButton(onClick = CloseConfirmDoneDialog(confirmDoneDialog)) { Text("再想想", color = YxjColor.textSecondary) } },
                    )
                }
                if (cancelDialog.value) {
                    AlertDialog(
                        onDismissRequest = CloseCancelDialog(cancelDialog),
                        title = { Text("取消服务单") },
                        text = {
                            OutlinedTextField(cancelReason.value, CancelReasonChanged(cancelReason), placeholder = { Text("请填写取消原因") })
                        },
                        confirmButton = {
                            TextButton(onClick = CancelOrderClick(ctx, scope, cancelReason, cancelDialog, busy, id, order, requestToken, loading, loadError, notFound, refreshError)) {
                                Text("确认取消", color = YxjColor.primary)
                            }
                        },
                        dismissButton = { TextButton(onClick = CloseCancelDialog(cancelDialog)) { Text("再想想", color = YxjColor.textSecondary) } },
                    )
                }
            }
        }
    }

    // Placed outside the main Column so the preview overlays whichever branch is showing; tapping
    // the image or outside the dialog clears the URL.
    previewPhoto.value?.let { url ->
        Dialog(onDismissRequest = PreviewPhotoCleared(previewPhoto)) {
            AsyncImage(url, "照片预览", Modifier.fillMaxWidth().clickable(onClick = PreviewPhotoCleared(previewPhoto)))
        }
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    // Shared container that gives every section the same rounded paper background and inner
    // padding.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(YxjColor.bgPaper).padding(14.dp)) { content() }
}

@Composable
private fun InfoLine(label: String, value: String?) {
    // The label column has a fixed 72dp width so values line up across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.width(72.dp), color = YxjColor.textHint, fontSize = 12.sp)
        // Null or blank values render as a dash, so callers can pass optional fields straight
        // through.
        Text(value?.takeIf { it.isNotBlank() } ?: "—", Modifier.weight(1f), color = YxjColor.textPrimary, fontSize = 13.sp)
    }
}

@Composable
private fun PhotoRow(title: String, urls: List<String>, onSelect: (String) -> Unit) {
    // Nothing is composed for an empty list, not even the title.
    if (urls.isEmpty()) return
    DetailCard {
        Text(title, color = YxjColor.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            urls.forEach { url ->
                AsyncImage(url, title, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(YxjColor.bgPaperAlt).clickable { onSelect(url) })
            }
        }
    }
}

/** 照片字段为逗号分隔的地址串。 */
private fun splitServicePhotos(value: String?): List<String> =
    value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * 读取服务单详情。forced 或尚无数据时走整页加载态（loadError），否则静默刷新（refreshError）；
 * 只有最新一次请求可写回状态。
 */
internal suspend fun reload(
    id: Long,
    order: MutableState<ServiceOrderDto?>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    notFound: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    forced: Boolean = false,
) {
    // This decides both whether the loading flag is toggled and which error field a failure is
    // written to.
    val showLoading = shouldBlockForServiceLoad(forced, order.value != null)
    // The counter is incremented before the network call, so any call that starts later gets a
    // larger token than this one.
    val token = ++requestToken.intValue
    if (showLoading) {
        loading.value = true
        loadError.value = null
    } else {
        // A silent refresh clears only the banner error and leaves loading and loadError
        // untouched.
        refreshError.value = null
    }
    try {
        val resp = NetworkModule.serviceApi.detail(id)
        // Example: a first call takes token 1 and a second call started before it returns takes
        // token 2, so when the first response arrives it is checked as 1 against the current 2.
        if (isCurrentServiceRequest(token, requestToken.intValue)) {
            order.value = resp.order
            // A response without an order clears the shown order as well, so the screen moves to
            // the not-found branch once loading is false.
            notFound.value = resp.order == null
            loadError.value = null
            refreshError.value = null
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation, such as the effect restarting on a new id, is not
        // shown as a load error.
        throw e
    } catch (e: Throwable) {
        if (isCurrentServiceRequest(token, requestToken.intValue)) {
            // Blank or missing exception messages fall back to the network hint.
            val message = e.message?.takeIf { it.isNotBlank() } ?: "请检查网络后重试"
            // The failure goes to the full-page error or the banner depending on which mode this
            // call started in.
            if (showLoading) loadError.value = message else refreshError.value = message
        }
    } finally {
        // Only a call that raised the loading flag and is still the latest lowers it, so a
        // superseded call cannot hide a newer call's spinner.
        if (isCurrentServiceRequest(token, requestToken.intValue) && showLoading) loading.value = false
    }
}

/** 操作后的重新加载；showLoading 为 false 时静默刷新。 */
internal suspend fun reloadOrder(
    id: Long,
    order: MutableState<ServiceOrderDto?>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    notFound: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    showLoading: Boolean = true,
) = reload(id, order, requestToken, loading, loadError, notFound, refreshError, forced = showLoading)

/** 确认报价（ServiceDetailConfirmAction 在协程中调用）。 */
internal suspend fun execute(
    context: Context,
    id: Long,
    busy: MutableState<Boolean>,
    order: MutableState<ServiceOrderDto?>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    notFound: MutableState<Boolean>,
    refreshError: MutableState<String?>,
) = ConfirmQuoteAction(context, id, busy, order, requestToken, loading, loadError, notFound, refreshError)()

/** 接口错误的提示文案（服务端 error 字段优先）。 */
internal fun serviceErrorText(t: Throwable?): String =
    t?.let { ApiError.message(it, "操作失败，请稍后重试") } ?: "操作失败，请稍后重试"

/**
 * The JVM name is needed because this extension and the top-level serviceErrorText(Throwable?) in
 * the same file would otherwise compile to the same static signature.
 */
@JvmName("serviceErrorTextOf")
internal fun Throwable?.serviceErrorText(): String = serviceErrorText(this)

/**
 * These setters only assign value; all three boolean ones share the same MutableState<Boolean>
 * receiver, so the name does not limit which flag they are called on.
 */
internal fun MutableState<Boolean>.setBusy(v: Boolean) { value = v }

internal fun MutableState<Boolean>.setCancelDialog(v: Boolean) { value = v }

internal fun MutableState<Boolean>.setConfirmDoneDialog(v: Boolean) { value = v }

internal fun MutableState<ServiceOrderDto?>.setOrder(v: ServiceOrderDto?) { value = v }

/**
 * Reads the current text of the reason field at call time, not a snapshot taken when a handler was
 * built.
 */
internal fun MutableState<String>.cancelReasonValue(): String = value
