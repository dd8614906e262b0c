/*
 * Builds the lazy-list body of a subscription screen: a retry button while a load error is set,
 * one card per subscription, then a bottom spacer. The pieces share caller-owned states: subs
 * supplies the rows, retryKey is bumped to retry, and cancelFor holds the subscription whose
 * cancel confirmation is open. Setting cancelFor opens the confirmation; cancelConfirmAction or
 * cancelDismissAction clears it.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a builder lambda instead of emitting content, so the states are read each time the lazy
 * list runs it.
 */
internal fun SubscriptionListContent(
    loadError: MutableState<String?>,
    retryKey: MutableState<Int>,
    subs: MutableState<List<Subscription>>,
    scope: CoroutineScope,
    ctx: Context,
    cancelFor: MutableState<Subscription?>,
    reload: suspend () -> Unit,
): LazyListScope.() -> Unit {
    return {
        // The retry button appears above the rows, so any previously loaded subscriptions stay
        // listed beside the error.
        if (loadError.value != null) {
            item { SubscriptionRetryItem(retryKey) }
        }
        items(subs.value) { sub ->
            SubscriptionItemContent(sub, scope, cancelFor, reload)
        }
        item { SubscriptionListSpacer() }
    }
}

@Composable
private fun SubscriptionRetryItem(retryKey: MutableState<Int>) {
    // Bumping retryKey restarts the reload effect.
    TextButton(onClick = { retryKey.value = retryKey.value + 1 }) {
        Text("重试")
    }
}

@Composable
private fun SubscriptionItemContent(
    sub: Subscription,
    scope: CoroutineScope,
    cancelFor: MutableState<Subscription?>,
    reload: suspend () -> Unit,
) {
    // The first two callbacks both just launch reload in scope; the cancel callback is remembered
    // per sub so its identity survives recomposition.
    SubscriptionCard(
        sub,
        { scope.launch { reload() } },
        { scope.launch { reload() } },
        // Opens the cancel confirmation for this subscription.
        remember(sub) { { cancelFor.value = sub } },
    )
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun SubscriptionListSpacer() {
    Spacer(Modifier.height(80.dp))
}

internal fun cancelConfirmAction(
    scope: CoroutineScope,
    cancelFor: MutableState<Subscription?>,
    sub: Subscription,
    ctx: Context,
    reload: suspend () -> Unit,
): () -> Unit = {
    cancelFor.value = null
    scope.launch {
        // cancelFor is already cleared, so the dialog closes before the request; sub is captured,
        // so the id sent cannot change.
        try {
            NetworkModule.yxjP2Api.cancelSubscription(sub.id)
            Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show()
            // Reload runs only after a successful cancel; an exception from either call shows the
            // failure toast, with "null" if it has no message.
            reload()
        } catch (e: Exception) {
            Toast.makeText(ctx, "取消失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

internal fun cancelDismissAction(cancelFor: MutableState<Subscription?>): () -> Unit = {
    cancelFor.value = null
}
