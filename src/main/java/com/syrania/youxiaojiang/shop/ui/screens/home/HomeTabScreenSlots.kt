/*
 * Holds ready-made composable slots for the home tab screen: list items for section titles, the
 * product loading and empty states and a closing spacer, plus a notification bell meant for a Box.
 * Each is a top-level value, so every caller shares one lambda instance.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.ui.configText

/**
 * The LazyItemScope receiver means these item lambdas can only be emitted from inside a lazy list
 * item block.
 */
internal val categoriesTitleItem: @Composable LazyItemScope.() -> Unit = {
        GuochaoSectionTitle(title = "甄选品类")
    }

/**
 * The title is looked up through configText under "yxjAppHomeNewTitle", with the literal passed
 * alongside the key, while categoriesTitleItem keeps a fixed title.
 */
internal val hotProductsTitleItem: @Composable LazyItemScope.() -> Unit = {
        GuochaoSectionTitle(title = configText("yxjAppHomeNewTitle", "热销甄品"))
    }

/**
 * The loading and empty items differ only in the text passed to HomeSectionState.
 */
internal val productsLoadingItem: @Composable LazyItemScope.() -> Unit = { HomeSectionState("商品加载中") }

internal val productsEmptyItem: @Composable LazyItemScope.() -> Unit = { HomeSectionState("暂无在售商品") }

/**
 * The 80 dp height is fixed and does not depend on screen size or system insets.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }

/**
 * The BoxScope receiver places the bell inside a Box, and its fixed white tint leaves contrast to
 * whatever is drawn behind it.
 */
internal val messageBellIcon: @Composable BoxScope.() -> Unit = {
                Icon(
                    Icons.Outlined.Notifications,
                    contentDescription = "消息",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
