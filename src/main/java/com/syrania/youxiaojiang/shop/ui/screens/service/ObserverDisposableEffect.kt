package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the lifecycle observer when the effect leaves the composition. */
internal class ObserverDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the exact observer instance that was added; any other instance would stay registered
     * and keep firing.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
