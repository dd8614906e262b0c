/*
 * Shows a two-pane category browser: a search bar that opens the search route, a left list of
 * categories fetched from shopApi, and a right two-column grid of products for the chosen
 * category. Two LaunchedEffects load the data. The first fetches categories and resets the
 * selection. The second is keyed on the selected category's id and a retry counter, so changing
 * either refetches products. Each pane shows loading, error with retry, empty, or content from its
 * own flags, and each product card opens that product's detail route.
 */
package com.syrania.youxiaojiang.shop.ui.screens.category

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.loadAllProductPages
import com.syrania.youxiaojiang.shop.data.model.CategoryDto
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjPriceText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 分类 Tab：左侧分类 + 右侧两列商品 */
@Composable
fun CategoryTabScreen(nav: NavController) {
    // All state is kept with remember, so it lasts across recompositions but is rebuilt when the
    // composable leaves and re-enters composition.
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    // Index into categories, not a category id; the product effect turns it into an id through
    // getOrNull.
    var selected by remember { mutableStateOf(0) }
    var products by remember { mutableStateOf<List<ProductDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the empty state before the first
    // request returns.
    var categoriesLoading by remember { mutableStateOf(true) }
    var categoriesError by remember { mutableStateOf(false) }
    var productsLoading by remember { mutableStateOf(false) }
    var productsError by remember { mutableStateOf(false) }
    // These counters are only used as effect keys: incrementing one restarts the matching
    // LaunchedEffect, e.g. categoriesRetry going from 0 to 1 runs the category request again.
    var categoriesRetry by remember { mutableIntStateOf(0) }
    var productsRetry by remember { mutableIntStateOf(0) }

    LaunchedEffect(categoriesRetry) {
        categoriesLoading = true
        categoriesError = false
        runCatching { NetworkModule.shopApi.categories() }
            .onSuccess {
                categories = it
                // Resets to the first category on every successful load, so a retry never keeps an
                // index that may not exist in the new list.
                selected = 0
            }
            .onFailure {
                // Products are cleared as well, so no products from an earlier category remain
                // once the categories are gone.
                categories = emptyList()
                products = emptyList()
                categoriesError = true
            }
        categoriesLoading = false
    }

    // Recomputed on each recomposition; it is null while categories is empty or the index is out
    // of range. With categories holding ids 5 and 9 and selected at 1, this is 9.
    val selectedCategoryId = categories.getOrNull(selected)?.id
    // Compose cancels the running coroutine and starts a new one whenever either key changes.
    // Tapping index 0 in the example above changes the key from 9 to 5 and fetches again.
    LaunchedEffect(selectedCategoryId, productsRetry) {
        val c = selectedCategoryId
        // A missing or non-positive id skips the request and clears the grid.
        if (c == null || c <= 0L) {
            products = emptyList()
            productsLoading = false
            return@LaunchedEffect
        }
        productsLoading = true
        productsError = false
        runCatching {
            // The lambda fetches one page for category c with the page and size it receives; the
            // list that loadAllProductPages returns replaces products.
            loadAllProductPages { page, size ->
                NetworkModule.shopApi.products(categoryId = c, page = page, pageSize = size)
            }
        }
            .onSuccess { products = it }
            .onFailure {
                // On any failure the grid is emptied and the error state shows a retry button.
                products = emptyList()
                productsError = true
            }
        productsLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 顶部搜索条
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(YxjColor.bgPage)
                .clickable { nav.navigate("search") }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = YxjColor.textHint)
            Spacer(Modifier.width(6.dp))
            Text("搜索油品 / 燃料 / 调料", fontSize = 12.sp, color = YxjColor.textHint)
        }

        // The checks run in order, so loading wins over a stale error flag, and the error state
        // wins over an empty list.
        if (categoriesLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
        } else if (categoriesError) {
            // Only bumps the counter; the effect keyed on it performs the reload.
            YxjEmpty("品类加载失败", "请检查网络后重试", "重试", onAction = { categoriesRetry++ })
        } else if (categories.isEmpty()) {
            YxjEmpty("暂无可选品类", "当前没有可展示的商品分类")
        } else {
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                LazyColumn(
                    modifier = Modifier.width(96.dp).fillMaxHeight().background(Color.White),
                ) {
                    // Clicking a row only changes selected; the product effect reacts through
                    // selectedCategoryId.
                    items(categories.size) { i ->
                        val isSelected = i == selected
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (isSelected) YxjColor.bgPage else Color.White)
                                .clickable { selected = i }
                                .padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                categories[i].name ?: "",
                                fontSize = 13.sp,
                                color = if (isSelected) YxjColor.primary else YxjColor.textPrimary,
                            )
                        }
                    }
                }
                // weight(1f) gives the product pane all the width left after the fixed 96dp
                // category column.
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight().background(YxjColor.bgPage),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Same order as the category pane: spinner, then error with retry, then empty,
                    // then grid.
                    if (productsLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = YxjColor.primary,
                        )
                    } else if (productsError) {
                        // Restarts only the product effect; categories and the selection stay as
                        // they are.
                        YxjEmpty("商品加载失败", "请检查网络后重试", "重试", onAction = { productsRetry++ })
                    } else if (products.isEmpty()) {
                        YxjEmpty("该分类暂无商品")
                    } else {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(8.dp),
                        ) {
                            // Items are addressed by index, with no stable key, into the current
                            // products list.
                            items(products.size) { idx -> CategoryProductCard(products[idx], nav) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one product. Clicking it navigates to Routes.productDetail with the product's id.
 */
@Composable
internal fun CategoryProductCard(dto: ProductDto, controller: NavController) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable { controller.navigate(Routes.productDetail(dto.id!!)) }
            .padding(8.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(110.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(YxjColor.bgPaperWarm),
            contentAlignment = Alignment.Center,
        ) {
            // Null, empty or blank cover strings fall back to the emoji placeholder.
            if (!dto.cover.isNullOrBlank()) {
                AsyncImage(model = dto.cover, contentDescription = dto.title, modifier = Modifier.fillMaxSize())
            } else {
                Text("🛢️", fontSize = 38.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Title is clamped to two lines so cards in one row stay close in height.
        Text(text = dto.title ?: "", fontSize = 12.sp, color = YxjColor.textPrimary, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            YxjPriceText(price = dto.price!!)
            Spacer(Modifier.weight(1f))
            // A null sales count is shown as 0.
            Text(text = "销 ${dto.sales ?: 0}", fontSize = 10.sp, color = YxjColor.textHint)
        }
    }
}
