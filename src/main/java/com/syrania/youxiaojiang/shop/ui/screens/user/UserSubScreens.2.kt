package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// 通用行（标签 + 只读值或单行输入框）
@Composable
private fun ProfileRow(label: String, value: String, placeholder: String, readOnly: Boolean = false, onChange: ((String) -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(16.dp, 14.dp)) {
        // A fixed label width keeps values lined up across rows.
        Text(label, color = YxjColor.TextPrimary, fontSize = 13.sp, modifier = Modifier.width(80.dp))
        if (readOnly) {
            // Whitespace-only values count as blank, so they show the placeholder in the hint
            // color.
            val shown = value.ifBlank { placeholder }
            Text(shown, color = if (value.isBlank()) YxjColor.TextHint else YxjColor.TextSecondary, fontSize = 13.sp)
            // Takes up the leftover width, as the weighted TextField does in editable rows.
            Spacer(Modifier.weight(1f))
        } else {
            // Keyed on onChange so the wrapper lambda is rebuilt only when the callback changes.
            // With a null onChange, edits are dropped and the field keeps showing value.
            val changeCallback = remember(onChange) { { s: String -> onChange?.invoke(s); Unit } }
            TextField(value = value, onValueChange = changeCallback,
                placeholder = { Text(placeholder, color = YxjColor.TextHint, fontSize = 13.sp) },
                singleLine = true,
                colors = TextFieldDefaults.colors(cursorColor = YxjColor.Primary,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent, focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent),
                modifier = Modifier.weight(1f))
        }
    }
}
