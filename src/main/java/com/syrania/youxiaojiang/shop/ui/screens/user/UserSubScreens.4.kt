package com.syrania.youxiaojiang.shop.ui.screens.user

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
fun CouponScreen(nav: NavController) {
    var coupons by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }

    // 每次 reloadKey 变化都重新加载
    LaunchedEffect(reloadKey) {
        // Set before the request so a retry swaps the error text back to the spinner until the new
        // result arrives.
        loading = true
        loadError = null
        runCatching { NetworkModule.orderApi.myCoupons() }
            .onSuccess { coupons = it }
            .onFailure { coupons = emptyList(); loadError = it.message ?: "加载失败" }
        // Runs after success or failure, so the spinner never stays up once the request returns or
        // throws.
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(modifier = Modifier.fillMaxWidth().background(YxjColor.primary)
            .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp),
                tint = Color.White)
            Text("我的优惠券", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
        } else if (coupons.isNotEmpty()) {
            // weight(1f) limits the list to the space left below the header bar, so the list
            // scrolls inside that area.
            LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                items(coupons) { coupon ->
                    Row(modifier = Modifier.fillMaxWidth().background(Color.White)
                        .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("${coupon["name"]}", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                color = YxjColor.textPrimary)
                            Text("满${coupon["minAmount"]}元可用  有效期至${coupon["validEnd"]}",
                                fontSize = 11.sp, color = YxjColor.textSecondary)
                        }
                        Text("¥${coupon["amount"]}", color = YxjColor.primary,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    HorizontalDivider(color = YxjColor.bgDivider)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(loadError ?: "暂无可使用的优惠券", color = YxjColor.textSecondary, fontSize = 13.sp)
                // Retry is offered only after a failed load, not for an empty result.
                if (loadError != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // Changing the key restarts the LaunchedEffect above, which runs the request
                    // again.
                    TextButton(onClick = { reloadKey++ }) { Text("重试") }
                }
            }
        }
    }
}
