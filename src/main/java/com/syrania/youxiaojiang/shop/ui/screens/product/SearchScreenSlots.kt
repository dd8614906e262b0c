package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * SearchScreen 搜索框用到的两个无状态 Compose lambda:提示文字与搜索图标。
 */
internal object SearchScreenSlots {

    /** 搜索框提示文字 */
    val placeholder: @Composable () -> Unit = {
        Text(
            text = "搜索油品 / 燃料 / 调料",
            color = YxjColor.textHint,
            fontSize = 13.sp,
        )
    }

    /** 搜索框前置图标 */
    val leadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = YxjColor.textHint
        )
    }
}
