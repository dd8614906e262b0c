/*
 * Shared Compose building blocks for the shop screens: buttons, cards, list rows, section headers,
 * chips, price text, stat cells, dividers, and full-screen loading and empty states. None of them
 * hold state. Each one lays out its arguments, takes every color from YxjColor, and passes click
 * lambdas straight to the underlying Material or foundation element. Several are thin wrappers:
 * YxjGradientButton and YxjOutlineButton fix the width or height of the primary and secondary
 * buttons, YxjBadge is a YxjChip with a stronger tint, and YxjEmpty reuses the secondary button
 * for its action. Optional pieces appear only when their arguments are non-null.
 */
package com.syrania.youxiaojiang.shop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * 按钮 - 主要
 */
@Composable
fun YxjButtonPrimary(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Int = 48,
) {
    // The height argument is plain dp, so passing 40 gives a 40.dp button. It is appended after
    // the caller's modifier, so a height already set in that modifier takes priority. Vertical
    // padding is zero, so the text is centered by the fixed height rather than by padding.
    Button(
        onClick = onClick,
        modifier = modifier.height(height.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = YxjColor.textPrimary,
            contentColor = Color.White,
            disabledContainerColor = YxjColor.textDisabled,
            disabledContentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
    ) {
        // The disabled colors keep the label white on a textDisabled background, so a disabled
        // button still shows readable text.
        Text(
            text = text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
    }
}

/**
 * 按钮 - 次要（白底描边）
 */
@Composable
fun YxjButtonSecondary(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 48,
) {
    // There is no enabled parameter, so this button is always enabled. Its white body and 1.dp
    // border in the text color make it the outlined counterpart of YxjButtonPrimary.
    Button(
        onClick = onClick,
        modifier = modifier.height(height.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = YxjColor.textPrimary,
        ),
        border = BorderStroke(1.dp, YxjColor.textPrimary),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
    ) {
        Text(
            text = text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 按钮 - 强调
 */
@Composable
fun YxjButtonAccent(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Int = 44,
) {
    // No contentPadding or disabledContentColor is set here, so Material's default padding and
    // disabled text color apply, unlike in the primary button.
    Button(
        onClick = onClick,
        modifier = modifier.height(height.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = YxjColor.primary,
            contentColor = Color.White,
            disabledContainerColor = YxjColor.textDisabled,
        ),
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 卡片 - 圆角8
 */
@Composable
fun YxjCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // The modifier order matters here. The clip comes before the background so the paper color
    // gets rounded corners. Clickable comes after the clip so the ripple stays inside the corners.
    // Padding comes last so the padded area is both painted and clickable.
    val mod = modifier.fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(YxjColor.bgPaper)
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }
        .padding(contentPadding)

    // The content lambda runs inside a Column, so the children a caller passes stack vertically.
    Column(modifier = mod) { content() }
}

/**
 * 列表项
 */
@Composable
fun YxjListItem(
    title: String,
    subtitle: String? = null,
    leadingIcon: String? = null,
    badge: String? = null,
    rightText: String? = null,
    showChevron: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so the whole padded row, not just its text, is the touch
    // target for onClick.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            // The leading icon is a string drawn as 18.sp text in a fixed 28.dp box, so glyphs of
            // different widths still line up down a list.
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                Text(leadingIcon, fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1f lets the title column take all leftover width, which pushes the badge, right
        // text and chevron to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = YxjColor.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
            )
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = YxjColor.textHint, fontSize = 11.sp)
            }
        }
        // 角标
        if (badge != null) {
            // The badge is a pill in the hot color. The 8.dp spacer after it separates it from the
            // right text or the chevron.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(YxjColor.hot)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text(badge, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(8.dp))
        }
        if (rightText != null) {
            Text(rightText, color = YxjColor.textHint, fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
        }
        if (showChevron) {
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = YxjColor.textDisabled,
            )
        }
    }
}

/**
 * 分组标题（右侧可选操作）
 */
@Composable
fun YxjSectionTitle(
    title: String,
    subtitle: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // End padding is 8.dp rather than 16.dp because the action TextButton adds its own 8.dp
    // horizontal content padding, which brings the action text's inset to 16.dp, matching the
    // start.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 20.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = YxjColor.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
        )
        if (subtitle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = subtitle,
                modifier = Modifier.padding(bottom = 3.dp),
                color = YxjColor.textHint,
                fontSize = 11.sp,
            )
        }
        // This weighted spacer takes the remaining width and pushes the action button to the far
        // end.
        Spacer(Modifier.weight(1f))
        // The action shows only when both the text and the callback are given. Passing just one of
        // them renders nothing.
        if (actionText != null && onAction != null) {
            TextButton(onClick = onAction, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(actionText, color = YxjColor.textSecondary, fontSize = 12.sp)
                Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(14.dp), tint = YxjColor.textDisabled)
            }
        }
    }
}

/**
 * 小标签
 */
@Composable
fun YxjChip(
    text: String,
    color: Color = YxjColor.textSecondary,
    bgAlpha: Float = 0.1f,
) {
    // The background is the text color at bgAlpha opacity, so the default 0.1f gives a faint tint
    // of the same color the text uses.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(color.copy(alpha = bgAlpha))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp)
    }
}

/**
 * 角标（热门）
 */
@Composable
fun YxjBadge(text: String, color: Color = YxjColor.hot) {
    // YxjBadge is just a chip with alpha 0.12f instead of the chip's 0.1f default, which gives a
    // slightly stronger tint, and it defaults to the hot color.
    YxjChip(text, color, 0.12f)
}

/**
 * 价格文本
 */
@Composable
fun YxjPriceText(price: Double, modifier: Modifier = Modifier, big: Boolean = false) {
    // Bottom alignment sets the smaller currency sign against the bottom of the larger amount. The
    // sign is 14.sp with the amount at 24.sp when big, and 11.sp with 15.sp otherwise.
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        Text("¥", color = YxjColor.primary, fontSize = if (big) 14.sp else 11.sp, fontWeight = FontWeight.SemiBold)
        // Two decimals are always shown. For example, 12.5 becomes 12.50 and 3.456 rounds to 3.46.
        Text(
            text = "%.2f".format(price),
            color = YxjColor.primary,
            fontSize = if (big) 24.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
        )
    }
}

/**
 * 统计数字
 */
@Composable
fun YxjStatItem(value: String, label: String, modifier: Modifier = Modifier, valueColor: Color = YxjColor.textPrimary) {
    // The value sits centered above its label, and valueColor lets callers highlight individual
    // figures.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = valueColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = YxjColor.textHint, fontSize = 11.sp)
    }
}

/**
 * 分割线
 */
@Composable
fun YxjDivider(modifier: Modifier = Modifier, indent: Int = 0) {
    // Padding comes before height and background, so an indent of 16 leaves a blank 16.dp at the
    // start and the 0.5.dp line is painted only across the remaining width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = indent.dp)
            .height(0.5.dp)
            .background(YxjColor.divider),
    )
}

/**
 * 全宽主要按钮
 */
@Composable
fun YxjGradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // This is the primary button forced to full width at the default 48 height, with enabled
    // passed through.
    YxjButtonPrimary(text, onClick, modifier.fillMaxWidth(), enabled, height = 48)
}

/**
 * 描边按钮
 */
@Composable
fun YxjOutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // This is the secondary button at 44 instead of its default 48, with no width change.
    YxjButtonSecondary(text, onClick, modifier, height = 44)
}

/**
 * 加载指示器
 */
@Composable
fun YxjLoading(text: String? = null) {
    // The loader fills the whole available space and paints the page background, so it is meant to
    // replace a screen's content while data loads.
    Column(
        modifier = Modifier.fillMaxSize().background(YxjColor.bgPage),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = YxjColor.textPrimary, strokeWidth = 2.dp)
        if (text != null) {
            Spacer(Modifier.height(12.dp))
            Text(text, color = YxjColor.textHint, fontSize = 12.sp)
        }
    }
}

/**
 * 空状态
 */
@Composable
fun YxjEmpty(
    title: String = "暂无数据",
    desc: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Like YxjLoading, the empty state fills the available space on the page background and
    // centers its content.
    Column(
        modifier = Modifier.fillMaxSize().background(YxjColor.bgPage),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Outlined.Inbox, null, modifier = Modifier.size(56.dp), tint = YxjColor.textDisabled)
        Spacer(Modifier.height(12.dp))
        Text(title, color = YxjColor.textSecondary, fontSize = 13.sp)
        if (desc != null) {
            Spacer(Modifier.height(4.dp))
            Text(desc, color = YxjColor.textHint, fontSize = 11.sp)
        }
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            // The action reuses the secondary button at a fixed 140.dp width and a shorter height
            // of 38.
            YxjButtonSecondary(actionText, onAction, Modifier.width(140.dp), height = 38)
        }
    }
}
