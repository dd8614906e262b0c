package com.syrania.youxiaojiang.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrania.youxiaojiang.shop.stubs.Release
import com.syrania.youxiaojiang.shop.testing.StandInTest
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
class UpdateCheckTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so AppUpdateHost can toast. */
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private fun publish(versionCode: Int, minSupportedCode: Int) {
        server.app.release = Release(
            versionCode, "2.0.0.${versionCode - 20000}",
            "https://updates.example/yxj-customer/yxj-customer-$versionCode.apk", "修复若干问题", minSupportedCode,
        )
        compose.setContent {
            AppUpdateHost {
                val check = LocalAppUpdateRequester.current
                Button(onClick = check) { Text("检查更新") }
            }
        }
    }

    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun noUpdate() {
        publish(20046, 20000)
        compose.onNodeWithText("检查更新").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun optionalUpdate() {
        publish(20047, 20000)
        awaitText("发现新版本")
        compose.onNodeWithText("新版本 v2.0.0.47").assertExists()
    }

    @Test
    fun forcedUpdate() {
        publish(20048, 20047)
        awaitText("必须更新")
        compose.onNodeWithText("新版本 v2.0.0.48").assertExists()
    }
}
