package com.syrania.youxiaojiang.shop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syrania.youxiaojiang.shop.stubs.Release
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The app's own update check at start (the one a user asks for is in the settings test). */
@OptIn(ExperimentalTestApi::class)
class UpdateCheckTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so AppUpdateHost can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val seeded = server.app.release

    /** Later app starts in this JVM see the seed's release again, not a forced update. */
    @After
    fun unpublish() {
        server.app.release = seeded
    }

    private fun startWith(versionCode: Int, minSupportedCode: Int) {
        server.app.release = Release(
            versionCode, "2.0.0.${versionCode - 20000}",
            "https://updates.example/yxj-customer/yxj-customer-$versionCode.apk", "修复若干问题", minSupportedCode,
        )
        compose.startApp()
    }

    @Test
    fun optionalUpdate() {
        startWith(20047, 20000)
        compose.awaitText("发现新版本")
        compose.onNodeWithText("新版本 v2.0.0.47").assertExists()
    }

    @Test
    fun forcedUpdate() {
        startWith(20048, 20047)
        compose.awaitText("必须更新")
        compose.onNodeWithText("新版本 v2.0.0.48").assertExists()
    }
}
