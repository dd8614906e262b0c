/*
 * Runs the app's whole UI in a single activity. Each creation installs the splash screen, turns on
 * edge-to-edge drawing and asks for the notification permission when needed. It then sets the
 * themed Compose tree, with the update host wrapping the root screen. Each onStart tells ChatWs
 * that the app is in the foreground.
 */
package com.syrania.youxiaojiang.shop

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.ui.AppUpdateHost
import com.syrania.youxiaojiang.shop.ui.HBRoot
import com.syrania.youxiaojiang.shop.ui.theme.YxjShopTheme

/**
 * 主 Activity · 单 Activity Compose 架构.
 */
class MainActivity : FragmentActivity() {

  /**
   * Created as a field initializer so it is registered before the activity starts. The callback
   * ignores the result, so a denial changes nothing here.
   */
  private val notificationPermLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { /* granted */ }

  // 回到前台时通知 ChatWs
  override fun onStart() {
    super.onStart()
    // Runs on every return to the foreground, including the first start after onCreate.
    ChatWs.onAppForeground()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Must come before super.onCreate for the splash screen to attach to this activity.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    maybeRequestNotificationPermission()
    setContent {
      YxjShopTheme {
        // Content is drawn behind the system bars, so this padding keeps it clear of bars and
        // cutouts.
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
          AppUpdateHost {
            HBRoot()
          }
        }
      }
    }
  }

  /** Android 13+ 通知权限弹窗请求 */
  private fun maybeRequestNotificationPermission() {
    // Below API 33 the permission is not requested at runtime, so nothing is asked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val granted = ContextCompat.checkSelfPermission(
        this, Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
      if (!granted) notificationPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }
}
