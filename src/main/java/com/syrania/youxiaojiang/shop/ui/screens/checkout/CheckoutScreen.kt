/*
 * Shows the order confirmation page and drives an order submission whose outcome may be unknown.
 * Address, coupon, delivery type and a reload counter key a server quote. That quote's token and
 * revision, with the chosen address, coupon and remark, form a PendingOrderSubmission that is
 * saved to PendingOrderSubmissionStore before anything is launched. A single-flight gate is shared
 * by the recovery effect on entry, submit and retryUnknown; retryUnknown passes its result to
 * applySubmissionResolution, while the other two hand the same state to CheckoutSubmissionRecovery
 * and OrderSubmitter. While a submission is pending or running, the address, coupon and remark are
 * locked so that a retry matches the stored request.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.CheckoutQuoteDto
import com.syrania.youxiaojiang.shop.data.model.CheckoutQuoteRequestDto
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingOrderSubmissionStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonPrimary
import com.syrania.youxiaojiang.shop.ui.components.YxjPriceText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.math.BigDecimal

/** 配送方式：结算页不提供选择，固定送货上门。 */
private const val CHECKOUT_DELIVERY_TYPE = "delivery"

/** 确认订单：地址、优惠券、备注、报价与幂等提交。 */
@Composable
fun CheckoutScreen(nav: NavController) {
    // The context is passed on to the store and to the submission helpers for toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The user id is read once when the screen enters composition and scopes both the stored
    // submission lookup and the clearing of it.
    val currentUserId = remember { TokenStore.getUid() }
    val pendingStore = remember { PendingOrderSubmissionStore(context) }
    // One gate for the recovery effect, submit and retry; each of them returns early when
    // tryAcquire fails, so at most one of them runs at a time.
    val submissionGate = remember { OrderSubmissionSingleFlight() }
    // Starts at READY; the status strip near the bottom of the page is derived from this phase.
    val submissionPhase = remember { mutableStateOf(OrderSubmissionPhase.READY) }
    val pendingSubmission = remember { mutableStateOf<PendingOrderSubmission?>(null) }
    // Once set, busy stays true, so both buttons stay disabled after an order is confirmed.
    val completedOrderRoute = remember { mutableStateOf<String?>(null) }
    // Bumping this counter drops the current quote and restarts the quote effect, which is how a
    // rejected order gets a fresh quote token.
    val quoteReload = remember { mutableIntStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    val recoveringSubmission = remember { mutableStateOf(false) }
    val selectedCoupon = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val showCouponPicker = remember { mutableStateOf(false) }
    var coupons by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var addresses by remember { mutableStateOf<List<AddressDto>>(emptyList()) }
    var addressError by remember { mutableStateOf<String?>(null) }
    // The address id and the remark use rememberSaveable, so they survive configuration changes;
    // the quote, coupons and submission state are rebuilt.
    var addressId by rememberSaveable { mutableStateOf<Long?>(null) }
    var remark by rememberSaveable { mutableStateOf("") }
    var quoteError by remember { mutableStateOf<String?>(null) }
    val deliveryType = CHECKOUT_DELIVERY_TYPE
    // The coupon map's "id" is used only when it is a Number: an Int 42 becomes 42L, and any other
    // type counts as no coupon.
    val userCouponId = (selectedCoupon.value?.get("id") as? Number)?.toLong()
    // 地址、优惠券变化后旧报价即作废，新报价到达前不可提交。
    var quote by remember(addressId, userCouponId, deliveryType, quoteReload.intValue) { mutableStateOf<CheckoutQuoteDto?>(null) }

    // 地址列表页把选中的地址 id 写回本页 entry 的 savedStateHandle。
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    // The flow is keyed on the entry; when the owner is not a back stack entry, a flow fixed at
    // null stands in and no picked address ever arrives.
    val pickedFlow = remember(entry) {
        entry?.savedStateHandle?.getStateFlow<Long?>("selectedAddressId", null) ?: MutableStateFlow(null)
    }
    val pickedAddressId by pickedFlow.collectAsState()
    // Only a non-null pick replaces the address, and the new id then re-keys the quote.
    LaunchedEffect(pickedAddressId) { pickedAddressId?.let { addressId = it } }

    // The address list loads once per entry into composition; a failure leaves the rows empty and
    // shows the error in the address section.
    LaunchedEffect(Unit) {
        runCatching { requireValidAddressList(NetworkModule.orderApi.addressList()) }
            .onSuccess { rows ->
                addresses = rows
                addressError = null
                // 未选或所选地址已不存在时，取默认地址，否则取第一条。
                if (addressId == null || rows.none { it.id == addressId }) {
                    // With rows id 3 and id 7 (default) and a stored id of 9, the choice becomes
                    // 7; with no default it becomes 3; with no rows it becomes null.
                    addressId = (rows.firstOrNull { it.isDefault == true } ?: rows.firstOrNull())?.id
                }
            }
            .onFailure { addressError = ApiError.message(it, "收货地址加载失败") }
    }
    // A failed coupon load is ignored, and the picker then simply lists no coupons.
    LaunchedEffect(Unit) {
        runCatching { NetworkModule.orderApi.myCoupons() }.onSuccess { coupons = it }
    }
    // Any change to these keys cancels the running request and starts a new one; quote was reset
    // to null by the same keys, so an old price is never shown.
    LaunchedEffect(addressId, userCouponId, deliveryType, quoteReload.intValue) {
        quoteError = null
        try {
            quote = NetworkModule.orderApi.checkoutQuote(CheckoutQuoteRequestDto(addressId, userCouponId, deliveryType))
        } catch (e: CancellationException) {
            // A cancelled request is rethrown rather than shown as a quote error.
            throw e
        } catch (e: Exception) {
            quoteError = ApiError.message(e, "报价失败，请稍后重试")
        }
    }

    // 进入时若有未确认的提交，沿用原请求号先核对再决定是否重发。
    LaunchedEffect(currentUserId) {
        // Nothing is stored for this user, so there is nothing to recover.
        val unresolved = pendingStore.load(currentUserId) ?: return@LaunchedEffect
        // If the gate is already held, this effect leaves the stored submission alone.
        if (!submissionGate.tryAcquire()) return@LaunchedEffect
        pendingSubmission.value = unresolved
        recoveringSubmission.value = true
        submissionPhase.value = OrderSubmissionPhase.CHECKING
        // The recovery is called with this effect's coroutine scope, so its work is tied to the
        // effect's lifetime.
        CheckoutSubmissionRecovery(
            unresolved, submissionGate, recoveringSubmission, submitting, submissionPhase, pendingStore,
            currentUserId, context, pendingSubmission, completedOrderRoute, nav, quoteReload,
        )(this)
    }

    // Any running submit or recovery, or a confirmed order waiting to leave the page, counts as
    // busy.
    val busy = submitting.value || recoveringSubmission.value || completedOrderRoute.value != null
    // 有待确认的提交时锁定地址、优惠券和备注，重试必须与原请求一致。
    val locked = busy || pendingSubmission.value != null

    fun submit() {
        // With no quote yet there is no quote token to submit, so the call does nothing; the
        // button is disabled in that case anyway.
        val q = quote ?: return
        val aid = addressId ?: run {
            Toast.makeText(context, "请选择收货地址", Toast.LENGTH_SHORT).show()
            return
        }
        // Validation happens before the gate, so a missing address never holds it.
        if (!submissionGate.tryAcquire()) return
        val previous = pendingSubmission.value
        // When the pending submission still matches the address, coupon and delivery type, it is
        // reused through withQuote instead of being given a new id.
        val submission = if (previous != null && previous.matches(aid, userCouponId, deliveryType)) {
            previous.withQuote(q.quoteToken, q.revision)
        } else {
            // A new submission gets a new id and timestamp, and stores the remark trimmed.
            PendingOrderSubmission(
                currentUserId, NewSubmissionIdFactory(), aid, userCouponId, remark.trim(), deliveryType,
                q.quoteToken, q.revision, SubmissionTimestamp(),
            )
        }
        // If the store cannot save, the gate is released and nothing is sent, so no request leaves
        // without a stored record.
        if (!pendingStore.save(submission)) {
            submissionGate.release()
            Toast.makeText(context, "订单暂存失败，请刷新后重试", Toast.LENGTH_SHORT).show()
            return
        }
        // State is set before the launch, so the button is disabled from the next frame.
        pendingSubmission.value = submission
        submitting.value = true
        submissionPhase.value = OrderSubmissionPhase.SUBMITTING
        // OrderSubmitter receives the gate and the submitting flag along with the other state it
        // updates.
        scope.launch {
            OrderSubmitter(
                submission, submissionGate, pendingStore, currentUserId, context, submissionPhase,
                pendingSubmission, completedOrderRoute, nav, quoteReload, submitting,
            ).submit()
        }
    }

    fun retryUnknown() {
        // The retry always resends the stored submission, never the current screen values.
        val pending = pendingSubmission.value ?: return
        if (!submissionGate.tryAcquire()) return
        submitting.value = true
        submissionPhase.value = OrderSubmissionPhase.CHECKING
        scope.launch {
            try {
                // reconcileThenRetryOrder takes the pending submission, a lookup bound to the
                // order API and a sender, and returns one resolution for
                // applySubmissionResolution.
                val resolution = reconcileThenRetryOrder(
                    pending,
                    CheckoutRetryOrderCreateResultRef(NetworkModule.orderApi),
                    SendOrderCreate(),
                )
                applySubmissionResolution(
                    pendingStore, currentUserId, context, submissionPhase, pendingSubmission,
                    completedOrderRoute, nav, quoteReload, pending, resolution,
                )
            } finally {
                // The finally block clears submitting and releases the gate whether or not the
                // call or its handling throws.
                submitting.value = false
                submissionGate.release()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(start = 4.dp, top = 24.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "返回",
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                tint = YxjColor.textPrimary,
            )
            Text("确认订单", color = YxjColor.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // The list takes the space left between the header and the bottom bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // The address can be null even when an id is set, for example while the list is
                // still loading.
                val address = addresses.firstOrNull { it.id == addressId }
                // A null onClick makes the section ignore taps, which is how a locked page blocks
                // changing the address.
                CheckoutSection(onClick = if (locked) null else ({ nav.navigate(Routes.ADDRESS_LIST) })) {
                    Column(Modifier.weight(1f)) {
                        if (address == null) {
                            // A load error takes the place of the prompt and is drawn in the error
                            // color.
                            Text(
                                addressError ?: "请选择收货地址",
                                color = if (addressError != null) YxjColor.error else YxjColor.textSecondary,
                                fontSize = 14.sp,
                            )
                        } else {
                            Text(
                                "${address.name.orEmpty()}  ${address.phone.orEmpty()}",
                                color = YxjColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Address parts are joined with no separator, and null parts are
                            // skipped.
                            Text(
                                listOfNotNull(address.province, address.city, address.district, address.street, address.detail)
                                    .joinToString(""),
                                color = YxjColor.textSecondary, fontSize = 12.sp,
                            )
                        }
                    }
                    Icon(Icons.Outlined.ChevronRight, null, tint = YxjColor.textDisabled)
                }
            }

            val q = quote
            // A null quote means it is loading or has failed, and quoteError tells the two apart.
            if (q == null) {
                item {
                    Text(
                        quoteError ?: "正在计算价格…",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        color = if (quoteError != null) YxjColor.error else YxjColor.textHint,
                        fontSize = 13.sp,
                    )
                }
            } else {
                items(q.items) { line ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(YxjColor.bgPaper)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(YxjColor.bgPaperAlt),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (!line.image.isNullOrBlank()) {
                                AsyncImage(
                                    model = line.image,
                                    contentDescription = line.productName,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(line.productName, color = YxjColor.textPrimary, fontSize = 14.sp, maxLines = 2)
                            if (!line.specName.isNullOrBlank()) {
                                Text(line.specName, color = YxjColor.textHint, fontSize = 11.sp)
                            }
                            // For a unit price of 12.5 and a quantity of 2 the line reads "¥12.50
                            // × 2".
                            Text(
                                "¥%.2f × %d".format(line.unitPrice.toDouble(), line.quantity),
                                color = YxjColor.textSecondary, fontSize = 12.sp,
                            )
                        }
                        // The line subtotal is shown as the server sent it and is not recomputed
                        // here.
                        YxjPriceText(price = line.subtotal.toDouble())
                    }
                }
            }

            item {
                CheckoutSection(onClick = if (locked) null else ({ showCouponPicker.value = true })) {
                    Text("优惠券", color = YxjColor.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Shown in priority order: the coupon name from the quote, then the picked
                    // coupon's name, then a count; 3 coupons with none picked shows "3张可选".
                    Text(
                        q?.couponName ?: selectedCoupon.value?.get("couponName")?.toString()
                            ?: if (coupons.isEmpty()) "暂无可用" else "${coupons.size}张可选",
                        color = if (userCouponId != null) YxjColor.primary else YxjColor.textHint,
                        fontSize = 13.sp,
                    )
                    Icon(Icons.Outlined.ChevronRight, null, tint = YxjColor.textDisabled)
                }
            }

            if (q != null) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(YxjColor.bgPaper)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        AmountRow("商品金额", q.goodsAmount)
                        AmountRow("运费", q.freightAmount)
                        // Promotion and coupon rows appear only for amounts above zero and are
                        // drawn as deductions.
                        if (q.promotionAmount.signum() > 0) {
                            AmountRow(q.promotionName ?: "促销优惠", q.promotionAmount, minus = true)
                        }
                        if (q.discountAmount.signum() > 0) {
                            AmountRow(q.couponName ?: "优惠券抵扣", q.discountAmount, minus = true)
                        }
                        Row {
                            Text("支付方式", color = YxjColor.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // Only "cod" gets a label; any other pay method is shown as the raw
                            // string.
                            Text(
                                if (q.payMethod == "cod") "货到付款" else q.payMethod,
                                color = YxjColor.textPrimary, fontSize = 13.sp,
                            )
                        }
                    }
                }
            }

            item {
                // When locked, edits are ignored and the field is read-only, so the stored remark
                // and the visible one stay the same.
                OutlinedTextField(
                    value = remark,
                    onValueChange = if (locked) IgnoreTextChange else ({ remark = it }),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("订单备注") },
                    placeholder = CheckoutScreenSlots.remarkPlaceholder,
                    readOnly = locked,
                )
            }
        }

        // The status strip appears only for phases that orderSubmissionStatusText maps to text.
        orderSubmissionStatusText(submissionPhase.value)?.let { status ->
            Text(
                status,
                modifier = Modifier.fillMaxWidth().background(YxjColor.bgPaperWarm).padding(horizontal = 16.dp, vertical = 6.dp),
                color = YxjColor.textSecondary,
                fontSize = 12.sp,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("实付 ", color = YxjColor.textPrimary, fontSize = 13.sp)
            // The total shows 0 until a quote arrives.
            YxjPriceText(price = quote?.totalAmount?.toDouble() ?: 0.0, big = true)
            Spacer(Modifier.weight(1f))
            // Retry mode needs both the UNKNOWN phase and a stored submission; otherwise the
            // button submits.
            val unknown = submissionPhase.value == OrderSubmissionPhase.UNKNOWN && pendingSubmission.value != null
            // Retry needs only the page to be idle, while submit also needs a quote and an
            // address.
            YxjButtonPrimary(
                text = if (unknown) "核对并重试" else "提交订单",
                onClick = { if (unknown) retryUnknown() else submit() },
                modifier = Modifier.width(128.dp),
                enabled = !busy && (unknown || (quote != null && addressId != null)),
                height = 42,
            )
        }
    }

    // Picking or clearing a coupon changes userCouponId, which re-keys the quote.
    if (showCouponPicker.value) {
        AlertDialog(
            onDismissRequest = CouponPickerDismissAction(showCouponPicker),
            title = CheckoutScreenSlots.couponPickerTitle,
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(coupons) { c ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .background(YxjColor.bgPaperWarm)
                                .clickable(onClick = CouponSelectAction(c, selectedCoupon, showCouponPicker))
                                .padding(10.dp),
                        ) {
                            Text(c["couponName"]?.toString() ?: "优惠券", color = YxjColor.textPrimary, fontSize = 14.sp)
                            // Amounts are read only when they are Numbers; a coupon without an off
                            // amount shows just its name.
                            val off = (c["offAmount"] as? Number)?.toDouble()
                            val min = (c["minAmount"] as? Number)?.toDouble()
                            if (off != null) {
                                // A min of 100 and an off of 10 give "满¥100减¥10", and a min of 0
                                // gives "减¥10"; both are printed as whole yuan.
                                Text(
                                    if (min != null && min > 0) "满¥%.0f减¥%.0f".format(min, off) else "减¥%.0f".format(off),
                                    color = YxjColor.primary, fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // The clear option is always the last row, even when there are no coupons.
                    item {
                        TextButton(onClick = CouponClearAction(selectedCoupon, showCouponPicker)) {
                            Text("不使用优惠券", color = YxjColor.textSecondary)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = CouponPickerDismissAction(showCouponPicker), content = CheckoutScreenSlots.couponPickerCloseLabel)
            },
        )
    }
}

/**
 * clickable is applied before padding, so the padded area is tappable as well; a null onClick
 * leaves the row inert.
 */
@Composable
private fun CheckoutSection(onClick: (() -> Unit)?, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(YxjColor.bgPaper)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A deduction of 5 prints "-¥5.00" in the primary color, and the amount is converted to a double
 * before formatting.
 */
@Composable
private fun AmountRow(label: String, amount: BigDecimal, minus: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = YxjColor.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(
            (if (minus) "-¥" else "¥") + "%.2f".format(amount.toDouble()),
            color = if (minus) YxjColor.primary else YxjColor.textPrimary,
            fontSize = 13.sp,
        )
    }
}
