package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Card for one saved address: contact details, tag, default marker and the
// edit, set-default and delete actions.
@Composable
private fun AddressCard(
    dto: AddressDto,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // rounded corners. Padding comes last, so the whole card, padding included, responds to
    // onSelect.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onSelect)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dto.name.orEmpty(),
                color = YxjColor.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(dto.phone.orEmpty(), color = YxjColor.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // With no tag there is no chip, but the spacer before it still takes its width.
            dto.tag?.let { tag ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.primaryLight.copy(alpha = 0.3f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(tag, color = YxjColor.primary, fontSize = 10.sp)
                }
            }
            // isDefault is nullable. Null counts as not default, so the badge is hidden and "设为默认"
            // is offered.
            if (dto.isDefault == true) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YxjColor.hot.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("默认", color = YxjColor.hot, fontSize = 10.sp)
                }
            }
            // The weighted spacer takes the leftover width, which pins the edit icon to the row's
            // end.
            Spacer(Modifier.weight(1f))
            // The icon's own clickable handles the tap, so tapping the pencil fires onEdit instead
            // of the card's onSelect.
            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp).clickable(onClick = onEdit), tint = YxjColor.textHint)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(16.dp), tint = YxjColor.primary)
            Spacer(Modifier.width(4.dp))
            // The address parts are joined with no separators.
            Text(
                "${dto.province}${dto.city}${dto.district}${dto.street.orEmpty()}${dto.detail}",
                color = YxjColor.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            if (dto.isDefault != true) {
                // Clickable is applied before padding, so the touch area is the text plus 8dp on
                // each side.
                Text(
                    "设为默认",
                    modifier = Modifier.clickable(onClick = onSetDefault).padding(8.dp),
                    color = YxjColor.primary,
                    fontSize = 11.sp,
                )
            }
            Text(
                "删除",
                modifier = Modifier.clickable(onClick = onDelete).padding(8.dp),
                color = YxjColor.textHint,
                fontSize = 11.sp,
            )
        }
    }
}
