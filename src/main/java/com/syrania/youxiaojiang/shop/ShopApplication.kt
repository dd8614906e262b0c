/*
 * Sets up process-wide singletons once, when the process starts, in a fixed order. The token and
 * identity stores come first, then networking and the chat socket. After that it retries pending
 * logouts and starts the socket session only for a logged-in user. Push registration and tracking
 * follow, and a background config fetch runs last.
 */
package com.syrania.youxiaojiang.shop

import android.app.Application
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.session.retryPendingCustomerLogoutsInBackground
import com.syrania.youxiaojiang.shop.data.store.ConfigStore
import com.syrania.youxiaojiang.shop.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.util.PushManager
import com.syrania.youxiaojiang.shop.util.Tracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ShopApplication : Application() {
  // 进程级协程作用域 · 生命周期跟进程一致
  companion object {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var instance: ShopApplication
      private set
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    TokenStore.init(this)
    InstallIdentityStore.init(this)
    NetworkModule.init(this)
    ChatWs.initialize(this)
    retryPendingCustomerLogoutsInBackground()
    // 已登录则启动 WS session base
    if (TokenStore.isLoggedIn()) ChatWs.startSessionBase()
    // 注册推送
    PushManager.register(this)
    // 启动埋点
    Tracker.start()
    // 启动拉取配置（fire-and-forget · 失败忽略）
    appScope.launch {
      // Any failure is caught, and ConfigStore.update is then skipped.
      runCatching { NetworkModule.publicApi.yxjConfigs() }
        .onSuccess { resp -> ConfigStore.update(resp) }
    }
  }
}
