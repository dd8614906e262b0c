package com.syrania.youxiaojiang.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syrania.youxiaojiang.shop.testing.StandInTest
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host runs it, for a look by hand (not part of the suite: run it with
 * `mvn -o -q test -Dtest=AppLauncher`): the stand-in server starts in-process, MainActivity (with
 * ShopApplication) launches in Robolectric pointed at it, a seed customer logs in with the SMS code
 * the stand-in prints, and the texts of each screen are printed. The window is drawn to
 * target/app-window.png. It stops by itself.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
@OptIn(ExperimentalTestApi::class)
class AppLauncher : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun printScreen(title: String) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== $title: ${texts.filter { it.isNotBlank() }.joinToString(" | ")}")
    }

    @Test
    fun run() {
        println("Stand-in server on port ${server.url().substringAfterLast(':').trimEnd('/')}")
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            printScreen("login")
            val phone = "13800000001"
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
            compose.onNode(isToggleable()).performClick()
            val buttons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            buttons[3].performClick()
            compose.waitUntil(5_000) { server.auth.lastSmsCode(phone) != null }
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.auth.lastSmsCode(phone)!!)
            buttons.onLast().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(1_000)
            printScreen("main")
            val shot = File("target/app-window.png")
            app.onActivity { activity ->
                val window = activity.window.decorView
                val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${shot.absolutePath}")
        }
    }
}
