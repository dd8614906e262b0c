package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import java.net.URI
import java.util.Locale

@Composable
internal fun LoadRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = YxjColor.primary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 11.sp, color = YxjColor.textHint)
    }
}

@Composable
internal fun RetryRow(text: String, onRetry: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(YxjColor.warning.copy(alpha = 0.12f))
            .clickable(onClick = onRetry)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, fontSize = 11.sp, color = YxjColor.warning, modifier = Modifier.weight(1f))
        Text("重试", fontSize = 11.sp, color = YxjColor.primary)
    }
}

// Accepts only upload-relative PDF paths or plain https PDF links on the known hosts; anything else yields null.
fun normalizedInvoicePdfUrl(raw: String?): String? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 500 } ?: return null
    // This runs before both branches, so a path that normalize() would collapse, such as
    // "a/../b.pdf", is rejected rather than rewritten.
    if ('\\' in value || ".." in value) return null
    if (Regex("""^/uploads/invoices/[A-Za-z0-9/_-]+\.pdf$""").matches(value)) {
        return "https://api.vendor-a.example$value"
    }
    // A malformed URI throws inside URI(), and getOrNull turns that into null.
    return runCatching {
        val uri = URI(value).normalize()
        val host = uri.host?.lowercase(Locale.ROOT)
        val allowed = setOf(
            "api.vendor-a.example", "files.vendor-a.example", "vendor-a.example",
            "api.vendor-b.example", "files.vendor-b.example", "vendor-b.example"
        )
        // Any explicit port is rejected, even :443, because only -1 means none was given; query,
        // fragment and user info must also be absent.
        if (host == null || !uri.scheme.equals("https", ignoreCase = true) || host !in allowed ||
            uri.userInfo != null || uri.port != -1 || uri.query != null || uri.fragment != null ||
            !uri.path.lowercase(Locale.ROOT).endsWith(".pdf")
        ) null else uri.toASCIIString()
    }.getOrNull()
}

/**
 * Unknown types are shown as the raw code.
 */
fun typeLabel(type: String): String = when (type) {
    "special_vat" -> "专票 · 增值税"
    "personal" -> "个人"
    "company" -> "普票 · 单位"
    else -> type
}
