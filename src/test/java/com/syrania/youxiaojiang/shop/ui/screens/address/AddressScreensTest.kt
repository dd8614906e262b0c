package com.syrania.youxiaojiang.shop.ui.screens.address

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import com.syrania.youxiaojiang.shop.MainActivity
import com.syrania.youxiaojiang.shop.stubs.Address
import com.syrania.youxiaojiang.shop.stubs.AddressPosition
import com.syrania.youxiaojiang.shop.stubs.CheckoutSeed
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * 13900000002 (seed addresses 806, default and located, and 807), kept apart from the checkout buyer.
 * The list is reached as a customer reaches it: the 我的 tab's 收货地址 entry.
 */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h2000dp")
class AddressScreensTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val owner = 10002L
    private val shop = "中山东路 66 号修理厂"
    private val store = "槐安东路 18 号仓库"

    @Before
    fun loginOwner() {
        synchronized(server.lock) {
            server.checkout.addresses.removeAll { it.userId == owner }
            server.checkout.addresses += server.section<CheckoutSeed>("checkout").addresses.filter { it.userId == owner }
            server.address.positions.keys.retainAll(server.checkout.addresses.map { it.id }.toSet())
            server.section<List<AddressPosition>>("address").forEach { server.address.positions[it.id] = it.latitude to it.longitude }
        }
        login("13900000002", "pass5678")
    }

    private fun mine(): List<Address> = synchronized(server.lock) { server.checkout.addresses.filter { it.userId == owner } }

    /** Starts the app on the address list, then taps [more] in turn. */
    private fun openAddresses(vararg more: String) = compose.startApp("我的", "收货地址", *more)

    private fun card(detail: String) = compose.onNode(hasText(detail, substring = true) and hasClickAction())

    /** The card's pencil: its one clickable child without a text. */
    private fun pencil(detail: String) =
        card(detail).onChildren().filterToOne(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))

    /**
     * Types [texts] into the editor's fields in order (empty: left as it is), then moves the focus to
     * the default checkbox: a focused field's cursor blinks for ever and the test would never go idle.
     */
    private fun fill(vararg texts: String) {
        compose.mainClock.autoAdvance = false
        texts.forEachIndexed { i, text -> if (text.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text) }
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.RequestFocus)
        compose.mainClock.autoAdvance = true
    }

    /**
     * The list's failed-refresh banner (over addresses already shown) cannot appear: only its own
     * retry and the empty-list retry start a reload, and a screen entered afresh holds no list yet.
     */
    @Test
    fun aFailedFirstLoadOffersARetryThatShowsTheList() {
        server.failNext("api/v2/addresses")
        openAddresses().use {
            compose.awaitText("地址加载失败")
            compose.onNodeWithText("重新加载").performClick()
            compose.awaitText(shop, substring = true)
            card(store).assertExists()
        }
    }

    @Test
    fun addWithDefaultAndServicePosition() {
        openAddresses().use { app ->
            compose.awaitText(shop, substring = true)
            compose.onNodeWithText("+ 新增收货地址").performClick()
            compose.awaitText("新增地址")
            fill("李老板", "139-0000-0002", "河北省", "石家庄市", "新华区", "", "和平西路 5 号门店")
            compose.onNode(isToggleable()).performClick()

            // Without the permission the screen asks for it; a refusal is answered by a message.
            compose.onNodeWithText("定位此地址").performClick()
            compose.waitForIdle()
            lateinit var activity: MainActivity
            app.onActivity { activity = it }
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            compose.awaitToast("上门定位需要位置权限")
            compose.onNodeWithText("未定位（上门服务前必须完成）").assertExists()

            // Granted, the fresh fix the location service holds fills the position.
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 38.05; longitude = 114.48; accuracy = 12f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            compose.onNodeWithText("定位此地址").performClick()
            compose.awaitToast("已记录上门位置，精度约 12 米")
            compose.onNodeWithText("已记录上门位置").assertExists()

            compose.onNodeWithText("保存").performClick()
            compose.awaitToast("保存成功")
            compose.awaitText("和平西路 5 号门店", substring = true)
            val added = mine().single { it.detail == "和平西路 5 号门店" }
            assertEquals(listOf("李老板", "13900000002", "新华区", "true"), listOf(added.name, added.phone, added.district, "${added.isDefault}"))
            assertEquals(listOf(added.id), mine().filter { it.isDefault }.map { it.id })
            assertEquals(38.05 to 114.48, synchronized(server.lock) { server.address.positions[added.id] })
        }
    }

    @Test
    fun editLoadsTheAddressAndSavesTheChange() {
        openAddresses().use {
            compose.awaitText(shop, substring = true)
            pencil(shop).performClick()
            compose.awaitText("编辑地址")
            compose.awaitText(shop)
            // A change of the name leaves the recorded position and the default flag as they were.
            compose.onNodeWithText("已记录上门位置").assertExists()
            fill("李老板娘")
            compose.onNodeWithText("保存").performClick()
            compose.awaitToast("保存成功")
            assertEquals(listOf("李老板娘", "长安区", shop, "true", "公司"),
                mine().single { it.id == 806L }.let { listOf(it.name, it.district, it.detail, "${it.isDefault}", it.tag) })
            assertEquals(38.047 to 114.521, synchronized(server.lock) { server.address.positions[806L] })
        }
    }

    @Test
    fun theEditorRefusesEmptyOrInvalidFields() {
        openAddresses("+ 新增收货地址").use {
            compose.awaitText("新增地址")
            val before = mine().size
            compose.onNodeWithText("保存").performClick()
            compose.awaitToast("请填写完整信息")
            // Ten digits: the phone needs exactly eleven.
            fill("李老板", "1390000000", "河北省", "石家庄市", "新华区", "", "和平西路 5 号")
            ShadowToast.reset()
            compose.onNodeWithText("保存").performClick()
            compose.awaitToast("请填写完整信息")
            // A name of spaces only is blank.
            fill("   ", "13900000002")
            ShadowToast.reset()
            compose.onNodeWithText("保存").performClick()
            compose.awaitToast("请填写完整信息")
            compose.onNodeWithText("新增地址").assertExists()
            assertEquals(before, mine().size)
        }
    }

    @Test
    fun setAsDefaultThenDelete() {
        openAddresses().use {
            compose.awaitText(store, substring = true)
            card(store).onChildren().filterToOne(hasText("设为默认")).performClick()
            compose.awaitToast("已设为默认")
            assertEquals(listOf(807L), mine().filter { it.isDefault }.map { it.id })
            card(shop).onChildren().filterToOne(hasText("设为默认")).assertExists()

            // The code deletes at once, without asking for confirmation.
            card(shop).onChildren().filterToOne(hasText("删除")).performClick()
            compose.awaitToast("已删除")
            compose.onAllNodes(hasText(shop, substring = true)).assertCountEquals(0)
            assertEquals(listOf(807L), mine().map { it.id })
        }
    }

    /** Through the real checkout: its seed cart row goes there and back untouched (no order is placed). */
    @Test
    fun aPickedAddressGoesBackToTheOpeningScreen() {
        compose.startApp("购物车", "去结算(1)", "李老板  13900000002").use {
            compose.awaitText(store, substring = true)
            card(store).performClick()
            compose.awaitText("河北省石家庄市裕华区槐安东路 18 号仓库")
            compose.onNodeWithText("确认订单").assertExists()
        }
    }
}
