/*
 * Shows an order-placed confirmation with the order id and two navigation buttons, followed by a
 * two-column grid of recommended products. The recommendation list is a remembered state that
 * starts empty and is filled by loadRecommends from a one-time effect. Until it holds items, only
 * the header card is shown. The header and the section title span both columns, while each product
 * takes one cell and opens through OpenProductDetail when tapped.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonPrimary
import com.syrania.youxiaojiang.shop.ui.components.YxjButtonSecondary
import com.syrania.youxiaojiang.shop.ui.components.YxjPriceText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 下单成功：订单号、查看订单 / 返回首页、为你推荐。 */
@Composable
fun PaySuccessScreen(orderId: Long, nav: NavController) {
    // Remembered so the loaded list survives recomposition. Because it starts empty, the first
    // frames show only the header card.
    val recommends = remember { mutableStateOf<List<ProductDto>>(emptyList()) }
    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition. The effect is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) { loadRecommends(recommends) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(YxjColor.bgPage),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // maxLineSpan makes the header card fill the whole row instead of one of the two columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(YxjColor.bgPaper)
                    .padding(top = 36.dp, bottom = 20.dp, start = 16.dp, end = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The null content description marks the icon as decorative, since the text below
                // it states the result.
                Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(56.dp), tint = YxjColor.success)
                Spacer(Modifier.height(12.dp))
                Text("下单成功", color = YxjColor.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("订单号 $orderId", color = YxjColor.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Opens the detail page for the same orderId shown above, using the
                    // NavigateToMainExclusive options.
                    YxjButtonSecondary(
                        text = "查看订单",
                        onClick = { nav.navigate(Routes.orderDetail(orderId), NavigateToMainExclusive) },
                        modifier = Modifier.width(120.dp),
                        height = 40,
                    )
                    // Goes to Routes.MAIN with the NavigateToMainInclusive options.
                    YxjButtonPrimary(
                        text = "返回首页",
                        onClick = { nav.navigate(Routes.MAIN, NavigateToMainInclusive) },
                        modifier = Modifier.width(120.dp),
                        height = 40,
                    )
                }
            }
        }
        // With an empty list neither the title nor any product cells are emitted, so a failed or
        // empty load leaves just the header.
        if (recommends.value.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "为你推荐",
                    modifier = Modifier.padding(top = 8.dp),
                    color = YxjColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Items are keyed by product id so cells keep their identity when the list changes.
            // Lazy grid keys must be unique, so each product needs a non-null id that appears only
            // once in the list.
            items(recommends.value, key = { it.id!! }) { p ->
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.bgPaper)
                        .clickable(onClick = OpenProductDetail(nav, p)),
                ) {
                    // The square box keeps every cell the same height whether or not the image has
                    // loaded. Its background shows through until then.
                    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(YxjColor.bgPaperAlt)) {
                        // A null or blank cover skips the image request and leaves only the
                        // placeholder background.
                        if (!p.cover.isNullOrBlank()) {
                            AsyncImage(
                                model = p.cover,
                                contentDescription = p.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    Column(Modifier.padding(8.dp)) {
                        // A null title shows as empty text. Two lines at most keeps the cell
                        // heights close.
                        Text(p.title.orEmpty(), color = YxjColor.textPrimary, fontSize = 13.sp, maxLines = 2)
                        Spacer(Modifier.height(4.dp))
                        // A missing price is shown as 0.0.
                        YxjPriceText(price = p.price ?: 0.0)
                    }
                }
            }
        }
    }
}
