package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.Invoice
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.math.BigDecimal

// Draws a single invoice card with its status badge and, once issued, a link to the invoice PDF.
@Composable
private fun InvoiceCard(invoice: Invoice) {
    val context: Context = LocalContext.current
    // Unknown status codes fall back to the raw code in the hint colour, so new server states
    // still render.
    val (statusLabel, statusColor) = when (invoice.status) {
        "pending" -> "待审批" to YxjColor.warning
        "approved" -> "已审批" to YxjColor.info
        "issued" -> "已开票" to YxjColor.success
        "rejected" -> "已驳回" to YxjColor.hot
        "red_issued" -> "已红冲" to YxjColor.textHint
        else -> invoice.status to YxjColor.textHint
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank invoice number shows the 待开票 placeholder. The weight lets the badge
            // keep its width when the number is long.
            Text(
                invoice.invoiceNo?.takeIf { it.isNotBlank() } ?: "待开票",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = YxjColor.textPrimary,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(statusColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(statusLabel, fontSize = 11.sp, color = statusColor, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            Text("金额: ", fontSize = 12.sp, color = YxjColor.textSecondary)
            Text(
                "¥%.2f".format(invoice.grossAmount.toDouble()),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = YxjColor.primary,
            )
            if (invoice.taxAmount != null) {
                Spacer(Modifier.width(12.dp))
                Text("税额: ", fontSize = 12.sp, color = YxjColor.textSecondary)
                Text("¥%.2f".format(invoice.taxAmount.toDouble()), fontSize = 12.sp, color = YxjColor.textPrimary)
            }
        }
        if (!invoice.orderNo.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("业务订单号：${invoice.orderNo}", fontSize = 11.sp, color = YxjColor.textSecondary)
        }
        if (!invoice.taxItemName.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            // Rate is stored as a fraction and shown as a percent: 0.06 becomes 6.00, then
            // stripped to "6". For 0.1, stripping gives 1E+1, and toPlainString turns that back
            // into "10". A null rate shows "—".
            val rateStr = invoice.taxRate?.multiply(BigDecimal(100))?.stripTrailingZeros()?.toPlainString() ?: "—"
            Text("税目：${invoice.taxItemName} · 税率 $rateStr%", fontSize = 11.sp, color = YxjColor.textSecondary)
        }
        if (!invoice.applyReason.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("申请理由: ${invoice.applyReason}", fontSize = 11.sp, color = YxjColor.textSecondary, maxLines = 2)
        }
        // A reject reason can be present on other statuses, but it is shown only while the invoice
        // is rejected.
        if (!invoice.rejectReason.isNullOrBlank() && invoice.status == "rejected") {
            Spacer(Modifier.height(4.dp))
            Text("驳回原因: ${invoice.rejectReason}", fontSize = 11.sp, color = YxjColor.hot)
        }

        // 已开票 + 有可信发票 PDF URL → 按钮入口
        val pdfUrl = normalizedInvoicePdfUrl(invoice.invoiceFileUrl)
        // The PDF entry needs both a non-null result from normalizedInvoicePdfUrl and the issued
        // status. A URL on any other status stays hidden.
        if (pdfUrl != null && invoice.status == "issued") {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(YxjColor.info.copy(alpha = 0.1f))
                    .clickable {
                        try {
                            // startActivity throws if no installed app can open the URL. The catch
                            // shows a toast instead of crashing the list.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)))
                        } catch (e: Throwable) {
                            Toast.makeText(context, "无法打开电子发票", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = YxjColor.info, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                Text("查看电子发票", fontSize = 11.sp, color = YxjColor.info)
            }
        }

        Spacer(Modifier.height(6.dp))
        // A null create time renders empty text, so the spacing above is kept.
        Text(invoice.createTime ?: "", fontSize = 10.sp, color = YxjColor.textHint)
    }
}
