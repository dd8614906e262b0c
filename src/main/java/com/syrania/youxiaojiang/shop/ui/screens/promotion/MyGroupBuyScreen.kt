/*
 * Shows the group buys returned by myGroupbuys: a top bar with a back arrow, then one of four
 * states chosen by myGroupBuyPresentation from three remembered holders (loading flag, error text
 * and list). A LaunchedEffect fills the holders first, and the error state's retry button fills
 * them again. reload follows the same pattern: it raises loading and clears the error before the
 * API call, and always lowers loading afterwards. MyGroupBuyItem draws each row, keyed by
 * participant id. MyGroupBuyCard renders one entry's price, progress, own quantity and order line,
 * and offers an order link once the order is ready.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// 我的拼团：已参加的拼团，成团后可查看订单

@Composable
fun MyGroupBuyScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // Starts true, so the first frame shows the spinner instead of the empty state before any load
    // has finished.
    val loading = remember { mutableStateOf(true) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    // Starts empty, and with size 0 the choice of state depends only on the loading flag and the
    // error.
    val list = remember { mutableStateOf<List<MyGroupBuy>>(emptyList()) }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadMyGroupBuys(loading, loadErr, list) }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White)
                .padding(start = 12.dp, end = 12.dp, top = 32.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                tint = YxjColor.textPrimary,
                modifier = Modifier.size(24.dp).clickable { nav.popBackStack() },
            )
            Spacer(Modifier.width(8.dp))
            Text("我的拼团", color = YxjColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Only the list size is passed, so a non-empty list outranks both loading and error.
            when (myGroupBuyPresentation(loading.value, loadErr.value, list.value.size)) {
                MyGroupBuyPresentation.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = GroupRed)
                }
                // The retry runs in the remembered scope because onAction is a plain callback;
                // that scope is cancelled when the screen leaves composition.
                MyGroupBuyPresentation.Error -> YxjEmpty(
                    title = "我的拼团加载失败",
                    desc = loadErr.value,
                    actionText = "重试",
                    onAction = { scope.launch { loadMyGroupBuys(loading, loadErr, list) } },
                )
                MyGroupBuyPresentation.Empty -> YxjEmpty(
                    title = "还没有参加拼团",
                    actionText = "去拼团",
                    onAction = { nav.navigate("groupbuy") },
                )
                MyGroupBuyPresentation.Content -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    val rows = list.value
                    // rows is read once, so the key and the content index the same list. Keys must
                    // be unique because LazyColumn rejects a duplicate key, so two rows sharing a
                    // participant id would fail.
                    items(rows.size, key = { rows[it].myParticipant.id }) { MyGroupBuyItem(rows, nav, it) }
                    // Adds one 20 dp spacer item after the last row.
                    item(content = myGroupBuyItemSpacer)
                }
            }
        }
    }
}

/** 读取中且无数据 → 转圈；失败且无数据 → 错误；空 → 空状态；否则列表。 */
internal fun myGroupBuyPresentation(loading: Boolean, err: String?, size: Int): MyGroupBuyPresentation = when {
    // Data comes first. loading=true, err=null, size=3 gives Content, so a refresh keeps the old
    // rows. loading=false, err="x", size=0 gives Error. loading=true, err="x", size=0 gives
    // Loading.
    size > 0 -> MyGroupBuyPresentation.Content
    loading -> MyGroupBuyPresentation.Loading
    err != null -> MyGroupBuyPresentation.Error
    else -> MyGroupBuyPresentation.Empty
}

/** 刷新我的拼团列表。 */
internal suspend fun reload(
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<MyGroupBuy>>,
) {
    // The list is not cleared here, so existing rows stay on screen while the refresh runs.
    loading.value = true
    loadErr.value = null
    try {
        list.value = NetworkModule.yxjP3Api.myGroupbuys()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of being reported as a load
        // error.
        throw e
    } catch (e: Exception) {
        // The previous list is kept on failure; if it was non-empty, the screen stays on Content
        // and this error is not displayed.
        loadErr.value = ApiError.message(e, "我的拼团读取失败")
    } finally {
        // Runs on success, failure and cancellation, so the spinner cannot stay on.
        loading.value = false
    }
}

/** 我参加的一个拼团：拼团进度、我的数量，以及成团后的订单。 */
@Composable
internal fun MyGroupBuyCard(g: MyGroupBuy, onOpenOrder: (Long) -> Unit) {
    val gb = g.groupBuy
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp),
    ) {
        // Falls back to the product id, e.g. "商品 #42", when there is no name.
        Text(gb.productName ?: "商品 #${gb.productId}", color = YxjColor.textPrimary, fontSize = 14.sp,
            fontWeight = FontWeight.Medium, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        gb.groupPrice?.let {
            // Shown only when a group price exists, with two decimals, e.g. 12.5 becomes "12.50".
            Text("拼团价 ¥${"%.2f".format(it.toDouble())}", color = GroupRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // With 3 of 5 joined and terminal reason R this reads "已拼 3/5 人 · R"; without a reason the
        // suffix is empty.
        Text(
            "已拼 ${gb.currentParticipantCount}/${gb.targetQty} 人" +
                (gb.terminalReason?.let { " · $it" } ?: ""),
            color = YxjColor.textSecondary,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Turns "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm" by replacing the T and keeping 16
        // characters; shorter strings are kept whole.
        val joinTime = g.myParticipant.joinTime?.replace('T', ' ')?.take(16)
        Text(
            "我参团 ${g.myParticipant.qty} 件" + (joinTime?.let { " · $it" } ?: ""),
            color = YxjColor.textPrimary,
            fontSize = 12.sp,
        )
        // Copied to a local so the null check below smart-casts it for use inside the click
        // lambda.
        val orderId = g.orderId
        // Shown if either the order number or the status exists; null parts are dropped and the
        // rest are joined with " · ".
        if (g.orderNo != null || g.orderStatus != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                listOfNotNull(g.orderNo?.let { "订单 $it" }, g.orderStatus, g.fulfillmentStatus, g.refundStatus)
                    .joinToString(" · "),
                color = YxjColor.textHint,
                fontSize = 11.sp,
            )
        }
        // The link needs both the ready flag and an order id; an order number alone does not show
        // it.
        if (g.orderReady && orderId != null) {
            TextButton(onClick = { onOpenOrder(orderId) }) {
                Text("查看订单", color = GroupRed, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A top-level value, so the same lambda is passed to item on every composition.
 */
internal val myGroupBuyItemSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(20.dp)) }
