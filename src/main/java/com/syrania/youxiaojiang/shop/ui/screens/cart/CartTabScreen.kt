/*
 * Shows the cart as a header, a list body and a footer with select-all, the checked total and a
 * checkout button, all fed from state held here. The items, revision, busy flag and load error are
 * created once and passed by reference to the cart helpers, which write to them from coroutines on
 * this screen's scope. Every selection change goes through replaceSelection with the whole set of
 * ids and then a full reload, so the screen shows the server's selection rather than a local
 * toggle. CartItemCard and QtyButton only draw a row and report taps, and the caller supplies what
 * each tap does.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonPrimary
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjLoading
import com.syrania.youxiaojiang.shop.ui.components.YxjPriceText
import com.syrania.youxiaojiang.shop.ui.screens.product.CUSTOMER_MAX_ITEM_QUANTITY
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

/** 购物车：主页 Tab 内嵌使用；独立路由 "cart" 时 showBack = true。 */
@Composable
fun CartTabScreen(nav: NavController, showBack: Boolean = false) {
    // Holds the last rows loaded from the server; it is replaced as a whole on each refresh and
    // never edited in place.
    val items = remember { mutableStateOf<List<CartItemDto>>(emptyList()) }
    // Empty until the first load succeeds; replaceSelection sends this value back with each
    // selection change.
    val revision = remember { mutableStateOf("") }
    // Shared gate for mutations; while it is set the checkboxes, quantity buttons, delete and
    // checkout are disabled.
    val mutationBusy = remember { mutableStateOf(false) }
    // Null means no load has failed since the last success.
    val loadError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The Unit key runs this load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refreshCartWhileBusy(mutationBusy, items, revision, loadError) }

    // Everything below is derived from one snapshot of the list, so the counts and the total agree
    // within a frame.
    val list = items.value
    // The checked rows drive both the total and the count shown on the checkout button.
    val checkedItems = list.filter { it.checked == true }
    // An empty cart is never all-checked, so select-all shows unchecked: 3 rows with 3 checked
    // gives true, and 0 rows gives false.
    val allChecked = list.isNotEmpty() && checkedItems.size == list.size
    // 合计只算勾选的条目。
    val total = checkedItems.sumOf { (it.price ?: 0.0) * (it.qty ?: 1) }

    // Header, divider, a weighted body, then the footer, which is added only when there are rows.
    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.bgPaper)
                .padding(start = if (showBack) 4.dp else 16.dp, top = 24.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is shown only on the standalone route; inside the home tab the title
            // gets 16 dp of start padding instead of 4 dp.
            if (showBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, "返回",
                    modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                    tint = YxjColor.textPrimary,
                )
            }
            Text("购物车", color = YxjColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(YxjColor.divider))

        // weight(1f) lets the body take the space left over, which keeps the footer at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The branch order matters: an error is shown only when there are no rows, so a
                // failed refresh over a loaded cart keeps the rows on screen.
                list.isEmpty() && loadError.value != null -> YxjEmpty(
                    title = "购物车加载失败",
                    desc = loadError.value,
                    actionText = "重试",
                    onAction = { scope.launch { refreshCartWhileBusy(mutationBusy, items, revision, loadError) } },
                )
                // An empty list while the busy flag is set shows the spinner instead of the
                // empty-cart message.
                list.isEmpty() && mutationBusy.value -> YxjLoading()
                // Inside the tab the action writes "category" under "jumpTab" in the current
                // entry's saved state rather than navigating; on the standalone route the button
                // is hidden.
                list.isEmpty() -> YxjEmpty(
                    title = "购物车是空的",
                    desc = "去挑选心仪的商品吧",
                    actionText = if (showBack) null else "去逛逛",
                    onAction = { nav.currentBackStackEntry?.savedStateHandle?.set("jumpTab", "category") },
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are addressed by index into this snapshot; the key reads each item's id
                    // and the content type comes from a helper that ignores the item.
                    items(
                        count = list.size,
                        key = CartTabItemKey({ it.id!! }, list),
                        contentType = CartTabItemContentType(CartTabNullContentType, list),
                    ) { index ->
                        CartItemsItemContent(list, mutationBusy, items, scope, revision, context, loadError, index)
                    }
                }
            }
        }

        // The footer exists only when there are rows, so select-all and checkout never act on an
        // empty cart.
        if (list.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(YxjColor.bgPaper)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One tap sends the whole selection: an empty list if every row was checked,
                // otherwise every row id, all stamped with the current revision.
                Checkbox(
                    checked = allChecked,
                    onCheckedChange = {
                        replaceSelection(
                            scope = scope,
                            mutationBusy = mutationBusy,
                            revision = revision,
                            context = context,
                            items = items,
                            loadError = loadError,
                            selectedIds = if (allChecked) emptyList() else list.mapNotNull { it.id },
                        )
                    },
                    enabled = !mutationBusy.value,
                    colors = CheckboxDefaults.colors(checkedColor = YxjColor.primary),
                    modifier = Modifier.semantics { contentDescription = "全选" },
                )
                Text("全选", color = YxjColor.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text("合计 ", color = YxjColor.textPrimary, fontSize = 13.sp)
                YxjPriceText(price = total)
                Spacer(Modifier.width(12.dp))
                // The count in the label is the number of checked rows; checkout opens only when
                // at least one is checked, otherwise a toast asks the user to pick items.
                YxjButtonPrimary(
                    text = "去结算(${checkedItems.size})",
                    onClick = {
                        // 结算按服务端的勾选报价，未勾选时不进入结算页。
                        if (checkedItems.isEmpty()) {
                            Toast.makeText(context, "请先选择要结算的商品", Toast.LENGTH_SHORT).show()
                        } else {
                            nav.navigate(Routes.CHECKOUT)
                        }
                    },
                    modifier = Modifier.width(112.dp),
                    enabled = !mutationBusy.value,
                    height = 40,
                )
            }
        }
    }
}

/** 购物车条目卡片：勾选、图片、名称规格、单价、数量步进与删除。 */
@Composable
internal fun CartItemCard(
    item: CartItemDto,
    mutationEnabled: Boolean,
    onToggle: () -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    onRemove: () -> Unit,
) {
    // A missing title falls back to the product id, and the same text is used in every
    // accessibility description on the card.
    val title = item.productTitle ?: "商品 #${item.productId}"
    // A null qty is shown as 1, matching how the screen's total counts it.
    val qty = item.qty ?: 1
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(YxjColor.bgPaper)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox only reports a tap; the caller works out the new selection and the box
        // stays unchanged until the reload.
        Checkbox(
            checked = item.checked == true,
            onCheckedChange = { onToggle() },
            enabled = mutationEnabled,
            colors = CheckboxDefaults.colors(checkedColor = YxjColor.primary),
            modifier = Modifier.semantics { contentDescription = "选择$title" },
        )
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(YxjColor.bgPaperAlt),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank cover shows placeholder text instead of trying to load an image.
            if (!item.productCover.isNullOrBlank()) {
                AsyncImage(
                    model = item.productCover,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else Text("暂无图", color = YxjColor.textDisabled, fontSize = 11.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = YxjColor.textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!item.specName.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(item.specName, color = YxjColor.textHint, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                YxjPriceText(price = item.price ?: 0.0)
                Spacer(Modifier.weight(1f))
                // 数量不低于 1，不超过 99（购物车接口只接受 1..99）。
                QtyButton("−", "减少$title", mutationEnabled && qty > 1, onDecrement)
                Text(
                    "$qty",
                    modifier = Modifier.width(36.dp),
                    color = YxjColor.textPrimary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                // Plus is disabled at CUSTOMER_MAX_ITEM_QUANTITY and minus at 1, so the stepper
                // never asks for a quantity outside that range.
                QtyButton("+", "增加$title", mutationEnabled && qty < CUSTOMER_MAX_ITEM_QUANTITY, onIncrement)
            }
            Spacer(Modifier.height(6.dp))
            // Delete stays visible but ignores taps while mutations are disabled, and its
            // description names the product.
            Text(
                "删除",
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable(enabled = mutationEnabled, onClick = onRemove)
                    .semantics { contentDescription = "删除$title" }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = YxjColor.textHint,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A fixed 28 dp stepper button; clickable(enabled = false) ignores taps while the description
 * stays readable for accessibility.
 */
@Composable
private fun QtyButton(text: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, YxjColor.stroke, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The label turns to the disabled color together with the click state, so a blocked step
        // can be seen as well as felt.
        Text(text, color = if (enabled) YxjColor.textPrimary else YxjColor.textDisabled, fontSize = 16.sp)
    }
}
