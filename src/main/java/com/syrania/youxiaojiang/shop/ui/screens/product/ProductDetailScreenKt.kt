/*
 * Plain getter and setter functions wrap the product detail screen's MutableState and
 * MutableIntState holders, so callers read and write them through function calls instead of
 * touching .value directly. ProductPageState fills the page background and centers a column. That
 * column holds a spinner or an action, plus a message, and a back arrow is overlaid in the
 * top-left corner. Callers own the state objects; these functions only pass values through and
 * keep nothing of their own.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.data.model.ProductSpecDto
import com.syrania.youxiaojiang.shop.data.model.TierPrice
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Small state accessors used by the product detail screen, and the ProductPageState
// composable that shows a loading or message state with an optional action and a back button.

private fun specValue(state: MutableState<ProductSpecDto?>): ProductSpecDto? = state.value

/**
 * Returns whatever the holder contains, including null. Reading .value during composition
 * subscribes the caller, so a later write recomposes it.
 */
internal fun productValue(state: MutableState<ProductDto?>): ProductDto? = state.value

internal fun selectedIndexValue(state: MutableState<Int>): Int = state.value

/**
 * Stores the index as given, with no range check, so keeping it within the spec list is up to the
 * caller.
 */
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Each row is a loosely typed map from String keys to nullable values, returned as is.
 */
private fun specRowsValue(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun tierPricesValue(state: MutableState<List<TierPrice>>): List<TierPrice> = state.value

private fun showSpecPickerValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSpecPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showTierPricesValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowTierPrices(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showDetailsValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDetails(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showShareValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowShare(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showLoginValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowLogin(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showReviewsValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowReviews(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showCouponsValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Any composable that read this flag through its getter recomposes after the write.
 */
internal fun setShowCoupons(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These read intValue, which avoids boxing the Int that a plain MutableState<Int> would need.
 */
private fun selectedTabValue(state: MutableIntState): Int = state.intValue

private fun pageIndexValue(state: MutableIntState): Int = state.intValue

private fun pageCountValue(state: MutableIntState): Int = state.intValue

/**
 * The view depends on which arguments are given. With actionText null, it shows a spinner and the
 * message. With actionText "重试" and onAction set, it shows the message and a tappable label. With
 * actionText set but onAction null, it shows the message alone, with no spinner and no label.
 */
@Composable
private fun ProductPageState(
    message: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // The Box fills the screen, so the Column can be centered and the back icon can sit over it
    // independently.
    Box(
        Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without an action the state is still loading
            if (actionText == null) {
                CircularProgressIndicator(color = YxjColor.primary)
                Spacer(Modifier.height(12.dp))
            }
            Text(message, color = YxjColor.textSecondary, fontSize = 13.sp)
            // Both values are required, because the clickable modifier needs a non-null handler.
            if (actionText != null && onAction != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = actionText,
                    color = YxjColor.primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = onAction)
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                )
            }
        }
        // The icon is drawn after the Column, so it sits on top. Its inner padding shrinks the
        // glyph to 20dp (32 − 2×6) while the whole 32dp box stays tappable.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = YxjColor.textPrimary,
            modifier = Modifier
                .padding(start = 16.dp, top = 28.dp)
                .size(32.dp)
                .clickable(onClick = onBack)
                .padding(6.dp)
        )
    }
}
