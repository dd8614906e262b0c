package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/*
 * lambda-1: Spacer
 */
internal val groupBuyItemSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(8.dp)) }

/*
 * lambda-2: Row
 */
internal val groupBuyRowLambda: @Composable (RowScope.() -> Unit) = { Text(text = "\u91cd\u8bd5", color = GroupRed) }

/*
 * lambda-3: TextButton
 */
internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u5173\u95ed", color = YxjColor.textSecondary) }

/*
 * lambda-4: TextButton
 */
internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u53d6\u6d88", color = YxjColor.textSecondary) }

/*
 * lambda-5: TextButton
 */
internal val manageAddressLabel: @Composable (RowScope.() -> Unit) = { Text(text = "\u7ba1\u7406\u6536\u8d27\u5730\u5740", color = GroupRed) }
