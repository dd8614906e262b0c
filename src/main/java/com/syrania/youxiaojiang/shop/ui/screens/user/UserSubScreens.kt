package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Profile edit screen: a header bar, then a scrolling body holding an avatar and the nickname and phone rows.
@Composable
fun ProfileEditScreen(nav: NavController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YxjColor.bgPage)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(YxjColor.primary)
                .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding after clickable lies inside the click area, so the tap target is larger than
            // the icon.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .clickable { nav.popBackStack() }
                    .padding(8.dp)
            )
            Text("个人资料", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // Weight gives the body all height left under the header bar, so only the body scrolls and
        // the header stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // avatar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Clipping before the background keeps the gradient inside the circle.
                    Box(
                        modifier = Modifier
                            .size(78.dp)
                            .clip(CircleShape)
                            .background(
                                androidx.compose.ui.graphics.Brush.radialGradient(
                                    listOf(YxjColor.primaryLight, YxjColor.primary)
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("🐉", fontSize = 36.sp)
                    }
                }
            }

            // The gap lets the page background show between the two white sections.
            Spacer(Modifier.height(8.dp))

            // fields
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                // A null nickname becomes an empty string, so null and empty both show the
                // placeholder.
                ProfileRow("昵称", TokenStore.nickname ?: "", placeholder = "未设置", clickable = true)
                HorizontalDivider(thickness = 0.5.dp, color = YxjColor.divider)
                ProfileRow("手机号", TokenStore.phone ?: "", placeholder = "未绑定", clickable = true)
            }
        }
    }
}

@Composable
private fun ProfileRow(label: String, value: String, placeholder: String, clickable: Boolean, onChange: ((String) -> Unit)? = null) {
    // The text is seeded from value on first composition only; with no key, a later change to
    // value does not reach this row.
    var text by remember { mutableStateOf(value) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed label width lines up the values of all rows in one column.
        Text(label, color = YxjColor.textSecondary, fontSize = 14.sp, modifier = Modifier.width(60.dp))
        Spacer(Modifier.width(8.dp))
        // An empty value shows the placeholder in the hint colour, so it is not mistaken for real
        // data.
        Text(
            text.ifEmpty { placeholder },
            color = if (text.isEmpty()) YxjColor.textHint else YxjColor.textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        // The flag only decides whether the trailing arrow is drawn.
        if (clickable) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = YxjColor.textHint, modifier = Modifier.size(14.dp))
        }
    }
}
