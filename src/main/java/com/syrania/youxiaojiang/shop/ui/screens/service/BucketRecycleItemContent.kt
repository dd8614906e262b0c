/*
 * Renders one bucket-recycle record as a rounded, bordered card. The card has a header row with
 * bucket type, count and status, then the order number, an optional address and the creation time.
 * ItemContent holds the list and is called with an index, so the caller must pass an index within
 * items.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.BucketRecycleDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 单条记录 */
private class ItemContent(
    private val items: List<BucketRecycleDto>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index is outside items.
        val r = items[index]
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(YxjColor.bgPaper)
                .border(1.dp, YxjColor.stroke.copy(alpha = 0.4f), RoundedCornerShape(14.dp)).padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null type shows 空桶 and a null count shows 1. weight(1f) gives this text the
                // leftover width and pushes the status to the right edge.
                Text(
                    "${r.bucketType ?: "空桶"} × ${r.bucketCount ?: 1}",
                    color = YxjColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // An unknown status code shows raw, and a null one shows as empty text. Only done
                // gets the success colour.
                Text(
                    BUCKET_STATUS[r.status] ?: r.status.orEmpty(),
                    color = when (r.status) {
                        "done" -> YxjColor.success
                        else -> YxjColor.primary
                    },
                    fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            Text("单号 ${r.recycleNo ?: "-"}", color = YxjColor.textHint, fontSize = 11.sp)
            // The spacer and the address are skipped together when the address is null or blank.
            if (!r.address.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text("📍 ${r.address}", color = YxjColor.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.height(4.dp))
            // A timestamp like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm, and a null time gives
            // empty text.
            Text(
                (r.createTime ?: "").replace("T", " ").take(16), color = YxjColor.textHint, fontSize = 11.sp
            )
        }
    }
}
