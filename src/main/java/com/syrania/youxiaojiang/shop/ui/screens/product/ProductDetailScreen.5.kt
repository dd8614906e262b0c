/*
 * Renders one product review from a loosely typed map as a column: a header row with the reviewer
 * name and stars, then optional content, hashtag and date lines, each with its spacer skipped when
 * blank.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
private fun ReviewItem(review: Map<String, Any>) {
    // Tries "rating", then "ratingProduct", then defaults to 5, and clamps the result to 0..5 so
    // both repeat counts on the stars line stay non-negative; 7 shows five filled stars, -2 shows
    // five empty ones.
    val rating  = ((review["rating"] as? Number)?.toInt()
        ?: (review["ratingProduct"] as? Number)?.toInt() ?: 5).coerceIn(0, 5)
    val content = review["content"] as? String ?: ""
    val tags    = review["tags"] as? String ?: ""
    // A blank nickname falls through to "user", and a blank user falls through to the anonymous
    // label.
    val user    = (review["nickname"] as? String)?.takeIf { it.isNotBlank() }
        ?: (review["user"] as? String)?.takeIf { it.isNotBlank() } ?: "匿名用户"
    // Keeps at most the first ten characters of the timestamp string.
    val time    = (review["createTime"] as? String)?.take(10) ?: ""

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        // 用户名 + 星级
        Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(user, color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes the leftover row width, pushing the stars to the far end.
            Spacer(Modifier.weight(1f))
            Text("★".repeat(rating) + "☆".repeat(5 - rating), color = Color(0xFFFF9500), fontSize = 13.sp)
        }
        if (content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(content, color = YxjColor.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
        if (tags.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // Splits on commas and drops blank pieces without trimming, so "a,,b" shows as "#a
            // #b".
            val tagList = tags.split(",").filter { it.isNotBlank() }
            Text(tagList.joinToString("  ") { "#$it" }, color = YxjColor.primary, fontSize = 11.sp)
        }
        if (time.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(time, color = YxjColor.textHint, fontSize = 11.sp)
        }
    }
}
