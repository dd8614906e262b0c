package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * lambda-1: Spacer
 */
internal val myGroupBuyItemSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(20.dp)) }
