package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
fun MemberCenterScreen(nav: NavController) {
    // Null until the membership call succeeds with usable fields.
    val points = remember { mutableStateOf<Int?>(null) }
    val levelName = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure, whether network, a non-map response or a bad cast, is swallowed here, so
        // both values stay null and the card shows the fallback text instead of crashing.
        runCatching {
            // Only the Map type is checked at runtime. The key and value types are not, which is
            // why each field below is read with a safe cast.
            @Suppress("UNCHECKED_CAST")
            val raw = NetworkModule.orderApi.myMembership() as Map<String, Any?>
            // The payload may be wrapped in "data"; otherwise the response itself is used
            val data = (raw["data"] as? Map<String, Any?>) ?: raw
            // Any Number is accepted and truncated, so 1200.0 becomes 1200. A missing or
            // non-numeric value leaves points null.
            points.value = (data["points"] as? Number)?.toInt()
            levelName.value = data["levelName"] as? String
        }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd)))
                .padding(start = 8.dp, end = 14.dp, top = 24.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.clickable { nav.popBackStack() }.padding(8.dp)
            )
            Text(
                "会员中心",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // weight(1f) gives the scroll area the space left under the header, which stays fixed
        // while this part scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 用户信息头部 + 积分卡片
            Column(
                modifier = Modifier.padding(12.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(listOf(YxjColor.gradStart, YxjColor.gradEnd))
                    )
                    .padding(18.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the phone, then a fixed label, when no nickname is stored.
                    Text(
                        TokenStore.nickname ?: TokenStore.phone ?: "油小将会员",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    levelName.value?.let { lv ->
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.25f))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        ) {
                            Text(
                                lv,
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Null points covers both "still loading" and "failed", so the fallback text also
                // shows briefly before the response arrives, even if levelName did load.
                points.value?.let { pt ->
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            "当前积分 ",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 12.sp
                        )
                        Text(
                            pt.toString(),
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } ?: Text(
                    "暂时无法读取会员信息",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 11.sp
                )
            }

            Text(
                "🎁 会员权益",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = YxjColor.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Column(
                modifier = Modifier.padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp)
            ) {
                Text("暂无已生效会员权益", color = YxjColor.textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
