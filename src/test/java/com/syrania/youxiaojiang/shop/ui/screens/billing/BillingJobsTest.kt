/*
 * Runs the billing screens of the 我的 tab as a customer does, each test starting logged in with the
 * default account. The tests cover monthly statements, invoice applications, invoice headers,
 * quote requests and recurring purchase plans. Each test reaches its screen by tapping through the
 * app. It then checks what the screens show, the toasts they raise, the URLs they hand to the
 * browser and, where it matters, the rows the server stored.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The billing jobs, each as a customer does it, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class BillingJobsTest : StandInTest() {
    /**
     * A StandardTestDispatcher makes effects resume on the main thread, so screens can toast.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Every test needs a stored session before the app starts, or it would open on the login
     * screen.
     */
    @Before
    fun signIn() {
        login()
    }

    /**
     * Tops, in root coordinates, of every node showing exactly this text; these are used to
     * compare vertical order.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().map { it.boundsInRoot.top }

    /**
     * Takes the next started activity off Robolectric's queue and returns its data URL, or null if
     * none was started.
     */
    private fun openedUrl() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString

    // A tall screen keeps the statements in view; no dialog here has a text field, which freezes
    // under a size qualifier (robolectric#8460).
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun monthlyBilling() {
        compose.startApp("我的", "月结账单")
        // The heading counts two statement periods.
        compose.awaitText("历史账单 (2 期)")
        compose.onNodeWithText("¥8500 / ¥10000").assertExists()
        // Tapping a period opens a dialog whose button hands the statement's URL to the browser.
        compose.onNodeWithText("2025-04-01 ~ 2025-04-30").performClick()
        compose.awaitText("打开浏览器")
        compose.onNodeWithText("打开浏览器").performClick()
        assertEquals("https://files.vendor-a.example/statements/4101.pdf", openedUrl())
        compose.onNodeWithText("关闭").performClick()
        // The link leads to the orders screen.
        compose.onNodeWithText("📋 查看本月订单").performClick()
        compose.awaitText("我的订单")
    }

    @Test
    fun invoiceManage() {
        compose.startApp("我的", "发票管理")
        compose.awaitText("25310000000012349999")
        // The plus button opens the application form, which lists the orders that can be invoiced.
        compose.onNodeWithText("+").performClick()
        compose.awaitText("SO202505060001")
        // No order chosen yet: the application cannot be sent.
        compose.onNodeWithText("提交申请").assertIsNotEnabled()
        compose.onNodeWithText("SO202505060001").performClick()
        // The form's only text field takes the reason.
        compose.onNode(hasSetTextAction()).performTextInput("月结报销")
        compose.onNodeWithText("提交申请").assertIsEnabled().performClick()
        compose.awaitToast("开票申请已提交，请等待商家审核")
        // The new application shows in the list with its reason.
        compose.awaitText("申请理由: 月结报销")

        // The issued filter hides every pending entry.
        compose.onNodeWithText("已开具").performClick()
        compose.awaitGone("待开票")
        compose.awaitText("25310000000012345678")
        // Two issued invoices; only the one on an allowed host offers its file.
        compose.onAllNodesWithText("查看电子发票").assertCountEquals(1)
        compose.onNodeWithText("查看电子发票").performClick()
        // Only the allowed host's file URL reaches the browser.
        assertEquals("https://api.vendor-a.example/uploads/invoices/2025/04/9102.pdf", openedUrl())

        // The headers link leads on to the header list.
        compose.onNodeWithText("管理抬头").performClick()
        compose.awaitText("开票抬头")
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun invoiceHeaders() {
        compose.startApp("我的", "发票管理", "管理抬头")
        compose.awaitText("上海油小将汽配有限公司")
        // The first edit button opens the editor filled with that header's tax number.
        compose.onAllNodesWithText("✏️ 编辑")[0].performClick()
        compose.awaitText("91310000MA1FL0000X")
        // Saving without a change still counts as an update.
        compose.onNodeWithText("保存修改").performClick()
        compose.awaitToast("已更新")
        // The editor has closed once its type label is gone.
        compose.awaitGone("抬头类型")
        // The screen has exactly one node with the Button role, and it opens an empty editor.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.awaitText("抬头类型")
        compose.onNodeWithText("📃 专票").performClick()
        compose.onNodeWithText("抬头名称 *").performTextInput("测试专票抬头")
        compose.onNodeWithText("税号 *").performTextInput("91310000TEST00001X")
        val create = compose.onNode(hasText("新建抬头") and hasClickAction())
        // A special invoice without address, phone, bank and account is refused with a toast.
        create.performClick()
        compose.awaitToast("专票需要完整的地址电话开户行账号")
        compose.onNodeWithText("地址 *").performTextInput("上海市嘉定区汽配城 8 号")
        compose.onNodeWithText("电话 *").performTextInput("021-55550000")
        compose.onNodeWithText("开户行 *").performTextInput("工商银行嘉定支行")
        compose.onNodeWithText("账号 *").performTextInput("1001 2345 6789")
        create.performClick()
        compose.awaitToast("已新建")
        compose.awaitText("测试专票抬头")
        // The server stores the chosen type as special_vat.
        assertEquals("special_vat", server.billing.headers.last().type)

        // The new header is listed last.
        compose.onAllNodesWithText("⭐ 设为默认").onLast().performClick()
        // After the reload the one "默认" badge sits on the new header, below the seed ones.
        compose.waitUntil(5_000) { top("默认").singleOrNull()?.let { it > top("王师傅").single() } == true }

        compose.onAllNodesWithText("🗑 删除").onLast().performClick()
        // The delete needs a second tap in the confirmation dialog.
        compose.onNodeWithText("删除").performClick()
        compose.awaitGone("测试专票抬头")
    }

    @Test
    fun quotes() {
        compose.startApp("我的", "询价报价")
        compose.awaitText("全合成机油 5W-30")
        // The replied filter hides the pending oil request and shows the replied one.
        compose.onNodeWithText("已回复").performClick()
        compose.awaitGone("全合成机油 5W-30")
        compose.awaitText("柴油机油 CK-4 15W-40")
        compose.onNodeWithText("柴油机油 CK-4 15W-40").performClick()
        // The detail shows the reply's unit price.
        compose.awaitText("¥530.00 / 件")
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithContentDescription("发起询价").performClick()
        // Letters and other symbols typed into the number fields are dropped: 50x3 becomes 503,
        // 2a0 becomes 20 and 55.5元 becomes 55.5.
        compose.onNodeWithText("商品 ID (可选)").performTextInput("50x3")
        compose.onNodeWithText("数量 *").performTextReplacement("2a0")
        compose.onNodeWithText("期望单价 (元)").performTextInput("55.5元")
        compose.onNodeWithText("需要日期 (yyyy-MM-dd)").performTextInput("2025-06-30")
        compose.onNodeWithText("备注说明").performTextInput("月底前到货")
        // The fields already show the filtered values before submitting.
        for (shown in listOf("503", "20", "55.5")) compose.onNode(hasSetTextAction() and hasText(shown)).assertExists()
        compose.onNodeWithText("提交").performClick()
        compose.awaitToast("已提交,业务员会尽快回复")
        val sent = server.billing.quotes.last()
        // The server receives the filtered values as numbers.
        assertEquals(listOf(503L, 20, 55.5, "2025-06-30", "月底前到货"),
            listOf(sent.productId, sent.qty, sent.expectedPrice, sent.needDate, sent.note))

        // The pending filter lists the other open request.
        compose.onNodeWithText("待回复").performClick()
        compose.awaitText("防冻液 -35℃")
    }

    @Test
    fun subscriptions() {
        compose.startApp("我的", "周期采购")
        compose.awaitText("每周三")
        // The content description opens the new-plan dialog.
        compose.onNodeWithContentDescription("新建周期计划").performClick()
        compose.onNodeWithText("商品 ID *").performTextInput("503")
        compose.onNodeWithText("数量 *").performTextReplacement("6")
        // The chip lies below the dialog's visible part on the default test screen: tap it by its
        // click action.
        compose.onNodeWithText("每 2 周").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("提交").performClick()
        compose.awaitToast("已新建周期计划")
        compose.awaitText("防冻液 -35℃")
        // Once the dialog has closed, the new plan's interval shows exactly once.
        compose.onNodeWithText("每 2 周").assertExists()

        // The newest plan is listed first.
        compose.onAllNodesWithText("⏸ 暂停")[0].performClick()
        // A paused plan shows its paused label, and its button turns into resume.
        compose.awaitText("⏸ 已暂停")
        compose.onNodeWithText("▶️ 恢复").performClick()
        compose.awaitGone("⏸ 已暂停")
        compose.awaitText("🗑 取消")
        // Cancelling also needs a second tap in the confirmation dialog.
        compose.onAllNodesWithText("🗑 取消")[0].performClick()
        compose.onNodeWithText("取消计划").performClick()
        compose.awaitText("此周期计划已结束")
        // The newest plan is stored last on the server, now marked cancelled.
        assertEquals("cancelled", server.billing.subscriptions.last().status)
    }
}
