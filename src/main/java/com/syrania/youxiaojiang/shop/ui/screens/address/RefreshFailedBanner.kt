/*
 * Shows a full-width warning row inside a lazy list item, saying the refresh failed and the
 * previous data is still displayed. Tapping anywhere on the row increments the shared refreshKey
 * counter, which a caller can watch to trigger a reload.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
internal fun LazyItemScope.RefreshFailedBanner(refreshKey: MutableState<Int>) {
    // The modifier order matters: clip comes before background and clickable so the tint and the
    // ripple stay inside the rounded corners, and padding comes last so the touch area includes
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(YxjColor.warning.copy(alpha = 0.12f))
            .clickable { refreshKey.value += 1 }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1f lets the message take all remaining width, which pushes the retry label
        // to the end of the row.
        Text(
            "刷新失败，当前显示上次数据",
            modifier = Modifier.weight(1f),
            color = YxjColor.warning,
            fontSize = 12.sp,
        )
        Text(
            "重试",
            color = YxjColor.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The spacer sits outside the row and separates the banner from the list content below it.
    Spacer(modifier = Modifier.height(10.dp))
}
