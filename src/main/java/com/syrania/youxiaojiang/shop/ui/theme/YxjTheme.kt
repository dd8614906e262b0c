package com.syrania.youxiaojiang.shop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 品牌色板. */
object YxjColor {
    val primary = Color(0xFFC62828)
    val primaryLight = Color(0xFFFFEBEE)
    val primaryDark = Color(0xFF8E0000)
    val textPrimary = Color(0xFF1F1F1F)
    val textSecondary = Color(0xFF5F6368)
    val textHint = Color(0xFF8A8F98)
    val textDisabled = Color(0xFFBDBDBD)
    val bgPage = Color(0xFFF5F5F5)
    val bgPaper = Color(0xFFFFFFFF)
    val bgPaperAlt = Color(0xFFFAF7F2)
    val bgPaperWarm = Color(0xFFFFF8EE)
    val bgDark = Color(0xFF263238)
    val bgCard = Color(0xFFFFFFFF)
    val bgDivider = Color(0xFFEEEEEE)
    val divider = Color(0xFFE0E0E0)
    val stroke = Color(0xFFD6D6D6)
    val hot = Color(0xFFE64A19)
    val info = Color(0xFF1E88E5)
    val warning = Color(0xFFF9A825)
    val success = Color(0xFF2E7D32)
    val error = Color(0xFFD32F2F)
    val rejected = Color(0xFF757575)
    val pending = Color(0xFFFB8C00)
    val dangerOrange = Color(0xFFEF6C00)
    val moduleBlue = Color(0xFF3949AB)
    val gradStart = Color(0xFFE53935)
    val gradEnd = Color(0xFFFF7043)
    val goldLight = Color(0xFFF3E5AB)
    val gold = Color(0xFFC9A227)
}

@Composable
fun YxjShopTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = YxjColor.primary,
            onPrimary = Color.White,
            primaryContainer = YxjColor.primaryLight,
            secondary = YxjColor.info,
            error = YxjColor.error,
            background = YxjColor.bgPage,
            onBackground = YxjColor.textPrimary,
            surface = YxjColor.bgPaper,
            onSurface = YxjColor.textPrimary,
            onSurfaceVariant = YxjColor.textSecondary,
            outline = YxjColor.stroke,
        ),
        content = content,
    )
}
