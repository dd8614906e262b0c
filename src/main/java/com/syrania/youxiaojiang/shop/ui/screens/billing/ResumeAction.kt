package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.Subscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resumes the subscription, then reloads the list; any failure is shown as a toast.
internal class ResumeAction(
    private val scope: CoroutineScope,
    private val subscription: Subscription,
    private val ctx: Context,
    private val reloadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val subs: MutableState<List<Subscription>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the work runs in the launched coroutine.
        scope.launch {
            try {
                // The success toast and reload follow only if this call returns without throwing.
                NetworkModule.yxjP2Api.resumeSubscription(subscription.id)
                Toast.makeText(ctx, "已恢复", Toast.LENGTH_SHORT).show()
                reload(reloadGeneration, loading, loadError, subs)
            } catch (e: Exception) {
                // Any Exception from the call or the reload lands here, even after a successful
                // resume.
                Toast.makeText(ctx, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
