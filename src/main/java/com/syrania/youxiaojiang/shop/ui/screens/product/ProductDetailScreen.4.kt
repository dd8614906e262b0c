/*
 * Renders quantity-based pricing as a three-column table of quantity range, unit price and
 * per-unit saving. Tiers are sorted once by minimum quantity, and the first tier's price becomes
 * the baseline that every row's saving is measured against. Title and subtitle are fetched through
 * configText by key, each with a literal string passed alongside, while the column headers are
 * fixed literals.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.TierPrice
import com.syrania.youxiaojiang.shop.ui.configText
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Tier price card composable: a sorted table of quantity-based price tiers
// with a title, a header row and one row per tier.

@Composable
private fun TierPriceCard(tiers: List<TierPrice>) {
    // Sorting makes rows ascend and fixes the baseline tier, whatever the input order; sortedBy is
    // stable, so tiers with equal minQty keep their given order.
    val sorted = tiers.sortedBy { it.minQty }
    // The baseline is the lowest-quantity tier's price. An empty list gives 0.0, but then no rows
    // are drawn. Example: 1-9 at 10.00 and 10+ at 8.50 give a base of 10.0.
    val base = sorted.firstOrNull()?.price?.toDouble() ?: 0.0
    Column(modifier = Modifier.fillMaxWidth().background(YxjColor.bgPaper).padding(16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(configText("yxjAppTierTitle", "阶梯价"),
                color = YxjColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(configText("yxjAppTierSub", "买得越多, 单价越低"),
                color = YxjColor.textHint, fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 3.dp))
        }
        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)) // rounded table corners
        ) {
            // header
            Row(Modifier.fillMaxWidth().background(YxjColor.bgPaperAlt).padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text("数量段", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("单价", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Text("省", color = YxjColor.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
            }
            sorted.forEachIndexed { index, t ->
                val rangeLabel = if (t.maxQty == null) "${t.minQty}+ 件" else "${t.minQty}-${t.maxQty} 件"
                val price = t.price.toDouble()
                // With the example, the 10+ row saves 1.50. The first row always saves 0, and a
                // tier priced above the base is clamped to 0 rather than going negative.
                val saved = (base - price).coerceAtLeast(0.0)
                // Odd rows reuse the header colour, so row 0 stands apart from the header.
                val bg = if (index % 2 == 1) YxjColor.bgPaperAlt else YxjColor.bgPaper
                Row(
                    Modifier.fillMaxWidth().background(bg).padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(rangeLabel, color = YxjColor.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Two decimals are formatted with the default locale.
                    Text("¥%.2f".format(price), color = YxjColor.primary, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    // A zero saving shows a dash in the disabled colour instead of ¥0.00.
                    Text(
                        if (saved > 0) "¥%.2f".format(saved) else "—",
                        color = if (saved > 0) YxjColor.success else YxjColor.textDisabled,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f), textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}
