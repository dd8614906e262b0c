/*
 * Acts as a DisposableEffect body for the customer service chat: on entry it marks the chat as
 * foreground, acquires ChatWs, resets its retry and connects; on disposal it clears the flag and
 * releases.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.syrania.youxiaojiang.shop.data.ws.ChatWs

/** 统一客服聊天的前台 WS 生命周期。 */
internal object CustomerServiceForegroundEffect : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * onDispose only registers the teardown, so the also block runs at once on entry.
     */
    override fun invoke(scope: DisposableEffectScope) =
        scope.onDispose { ChatWs.csForeground = false; ChatWs.release() }
        .also { ChatWs.csForeground = true; ChatWs.acquire(); ChatWs.resetRetry(); ChatWs.connect() }
}
