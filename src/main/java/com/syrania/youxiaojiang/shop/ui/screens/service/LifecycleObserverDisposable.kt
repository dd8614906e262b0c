/*
 * Serves as the result of a DisposableEffect: when the effect leaves composition, dispose removes
 * the given observer from the owner's lifecycle, so it stops receiving events.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 生命周期观察句柄，onDispose 中移除观察者。 */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
