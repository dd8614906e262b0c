/*
 * Shows the user's invoice headers loaded from the network API, with add, edit, set-default and
 * delete actions. InvoiceHeaderListScreen keeps the list, a loading flag, error text, a retry
 * counter and the header pending deletion as remembered state. Its local reload() fills that
 * state, and billingLoadPresentation maps it to one of five display states, which choose between a
 * spinner, an error view, an empty view and the list. Retry controls bump retryKey, which
 * relaunches a keyed effect, while set-default and delete call reload() directly once the server
 * call succeeds. HeaderCard draws one header and reports taps through callbacks, and typeColor,
 * BillingLoadError and BillingStaleDataBanner are shared helpers.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

/**
 * Pure mapping from load state to what the screen shows. Branches are checked in order, so loading
 * wins over everything, and an error replaces the list only when nothing is cached. Example:
 * loading=false, error="timeout", itemCount=3 passes the first three branches and yields
 * StaleContent. The same error with itemCount=0 yields Error.
 */
internal fun billingLoadPresentation(
    loading: Boolean,
    error: String?,
    itemCount: Int
): BillingLoadPresentation = when {
    loading -> BillingLoadPresentation.Loading
    error != null && itemCount == 0 -> BillingLoadPresentation.Error
    itemCount == 0 -> BillingLoadPresentation.Empty
    error != null -> BillingLoadPresentation.StaleContent
    else -> BillingLoadPresentation.Content
}

@Composable
fun InvoiceHeaderListScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last list that loaded successfully. A failed reload leaves it untouched, so the
    // previous headers stay visible as stale content.
    var headers by remember { mutableStateOf<List<InvoiceHeader>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key. Incrementing it from either retry control restarts the first
    // LaunchedEffect, which runs reload again.
    var retryKey by remember { mutableStateOf(0) }
    // Header awaiting delete confirmation. A non-null value shows the dialog at the end of the
    // function, and null hides it.
    var deleteFor by remember { mutableStateOf<InvoiceHeader?>(null) }

    // Shared by both effects and by the set-default and delete handlers. It raises loading and
    // clears the old error before the request, so the spinner shows. On failure it stores the
    // exception message, or a fallback text when there is none, without touching headers. loading
    // is lowered after either outcome.
    suspend fun reload() {
        loading = true
        loadError = null
        try { headers = NetworkModule.yxjP2Api.headers() }
        catch (e: Exception) { loadError = e.message ?: "网络连接异常" }
        loading = false
    }
    // Runs on first composition and again each time retryKey changes. A run still in progress is
    // cancelled when the key changes.
    LaunchedEffect(retryKey) { reload() }
    // Reload whenever the back stack entry's lifecycle state changes.
    val lifecycle = nav.currentBackStackEntry?.lifecycle?.currentState
    // The key is the nullable lifecycle state read during composition, so this effect relaunches
    // only when a recomposition sees a different value. runCatching drops any throwable that
    // escapes reload.
    LaunchedEffect(lifecycle) { runCatching { reload() } }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = { nav.navigate("invoice_header_edit") },
                containerColor = YxjColor.primary,
                contentColor = Color.White,
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        },
        containerColor = YxjColor.bgPage,
    ) { p ->
        Column(Modifier.padding(p).fillMaxSize()) {
            // Custom top bar drawn inside the Scaffold content rather than in a topBar slot. The
            // back icon pops the nav back stack.
            Row(
                modifier = Modifier.fillMaxWidth().background(YxjColor.primary)
                    .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White,
                    modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp))
                Text("开票抬头", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // Every branch fills the remaining height with weight(1f), so the title row stays
            // pinned at the top.
            when (billingLoadPresentation(loading, loadError, headers.size)) {
                BillingLoadPresentation.Loading -> Box(
                    Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = YxjColor.primary) }
                BillingLoadPresentation.Error -> BillingLoadError(
                    title = "开票抬头加载失败",
                    description = "未读取到云端抬头，请检查网络后重试",
                    onRetry = { retryKey += 1 },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
                BillingLoadPresentation.Empty -> Box(
                    Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart
                ) {
                    YxjEmpty(
                        "暂无抬头", "新建后开票时可直接选用", "新建抬头",
                        onAction = { nav.navigate("invoice_header_edit") },
                    )
                }
                // Both list states share one LazyColumn and differ only in the banner item, which
                // appears when loadError is set.
                BillingLoadPresentation.Content, BillingLoadPresentation.StaleContent ->
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                    ) {
                        // Under StaleContent a refresh failed after data had loaded. The banner
                        // shows the message, and tapping it retries through retryKey.
                        loadError?.let { msg ->
                            item {
                                BillingStaleDataBanner(msg) { retryKey += 1 }
                                Spacer(Modifier.height(10.dp))
                            }
                        }
                        items(headers) { h ->
                            HeaderCard(
                                h,
                                onClick = { nav.navigate("invoice_header_edit?id=${h.id}") },
                                onSetDefault = {
                                    scope.launch {
                                        try {
                                            // A header without an id ends the coroutine quietly,
                                            // with no request, reload or Toast. On success the
                                            // list reloads, so the cards pick up the server's
                                            // updated isDefault flags.
                                            NetworkModule.yxjP2Api.setDefaultHeader(h.id ?: return@launch)
                                            reload()
                                        } catch (e: Exception) {
                                            // Mutation failures surface as a Toast rather than
                                            // through loadError, so the current list stays on
                                            // screen.
                                            Toast.makeText(ctx, e.message ?: "网络连接异常", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                                onDelete = { deleteFor = h },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
            }
        }
    }

    // h is captured from deleteFor before the confirm handler clears it, so the coroutine still
    // knows which header to delete.
    deleteFor?.let { h ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Cleared first so the dialog closes at once, before the network call
                        // finishes or fails.
                        deleteFor = null
                        try {
                            // Same null-id early exit as set-default. The reload after success
                            // drops the deleted card from the list.
                            NetworkModule.yxjP2Api.deleteHeader(h.id ?: return@launch)
                            reload()
                        } catch (e: Exception) {
                            Toast.makeText(ctx, e.message ?: "网络连接异常", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("删除", color = YxjColor.hot) }
            },
            dismissButton = { TextButton(onClick = { deleteFor = null }) { Text("取消") } },
            title = { Text("删除抬头") },
            text = { Text("确定删除抬头 「${h.title}」? 删除后将无法恢复") },
        )
    }
}

/**
 * Stateless card for one header. Each action is a callback that the caller wires to navigation or
 * to network calls.
 */
@Composable
private fun HeaderCard(h: InvoiceHeader,
               onClick: () -> Unit, onSetDefault: () -> Unit, onDelete: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(h.title, color = YxjColor.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Type chip whose text and colour both come from h.type. The background is the same
            // colour at 14% alpha.
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(typeColor(h.type).copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(typeLabel(h.type), color = typeColor(h.type),
                    fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            // Only an explicit true counts as default, so null and false both hide the badge.
            if (h.isDefault == true) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.info.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) { Text("默认", color = YxjColor.info, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
            }
        }
        // Each optional detail line is skipped when its field is null or blank, so a header with
        // only a title renders just the top row and the actions.
        if (!h.taxNo.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("税号: ${h.taxNo}", color = YxjColor.textSecondary, fontSize = 11.sp)
        }
        if (!h.companyAddress.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text("地址: ${h.companyAddress}", color = YxjColor.textSecondary,
                fontSize = 11.sp, maxLines = 1)
        }
        // The bank line needs both the bank name and the account, and neither is shown alone.
        if (!h.bankName.isNullOrBlank() && !h.bankAccount.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text("开户行: ${h.bankName} ${h.bankAccount}", color = YxjColor.textSecondary,
                fontSize = 11.sp, maxLines = 1)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.clip(RoundedCornerShape(14.dp))
                .background(YxjColor.primary.copy(alpha = 0.12f))
                .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) { Text("✏️ 编辑", color = YxjColor.primary, fontSize = 11.sp) }
            Spacer(Modifier.width(8.dp))
            // Inverse of the badge test: null or false shows the set-default action, so a header
            // already marked default offers no way to set it again here.
            if (h.isDefault != true) {
                Box(Modifier.clip(RoundedCornerShape(14.dp))
                    .background(YxjColor.info.copy(alpha = 0.12f))
                    .clickable(onClick = onSetDefault).padding(horizontal = 12.dp, vertical = 5.dp),
                    contentAlignment = Alignment.TopStart
                ) { Text("⭐ 设为默认", color = YxjColor.info, fontSize = 11.sp) }
                Spacer(Modifier.width(8.dp))
            }
            Box(Modifier.clip(RoundedCornerShape(14.dp))
                .background(YxjColor.hot.copy(alpha = 0.12f))
                .clickable(onClick = onDelete).padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) { Text("🗑 删除", color = YxjColor.hot, fontSize = 11.sp) }
        }
    }
}

/**
 * Maps the header type string to an accent colour. Any type other than the three listed falls back
 * to the hint colour.
 */
fun typeColor(type: String) = when (type) {
    "company" -> YxjColor.primary
    "personal" -> YxjColor.info
    "special_vat" -> YxjColor.hot
    else -> YxjColor.textHint
}


/**
 * Wraps YxjEmpty in a Box so callers can size it through modifier. The action label is the reload
 * text, and pressing it calls onRetry.
 */
@Composable
fun BillingLoadError(
    title: String,
    description: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        YxjEmpty(title, description, "重新加载", onAction = onRetry)
    }
}

/**
 * Warning strip for stale data. The whole row is clickable, so a tap anywhere, not only on the
 * trailing label, calls onRetry.
 */
@Composable
fun BillingStaleDataBanner(message: String, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(YxjColor.warning.copy(alpha = 0.12f))
            .clickable(onClick = onRetry)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets a long message take the free width while the retry label stays at the
        // end.
        Text(message, Modifier.weight(1f), color = YxjColor.warning, fontSize = 12.sp)
        Text("重试", color = YxjColor.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
