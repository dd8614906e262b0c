package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

// Shared form field composable and the small state-setter helpers used by the
// address list and edit screens.

@Composable
private fun FormField(
    label: String, value: String, placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 78dp label width makes every input start at the same x in stacked rows, whatever
        // the label length.
        Text(label, modifier = Modifier.width(78.dp), color = YxjColor.textPrimary, fontSize = 13.sp)
        // Takes the Row's width left over after the fixed label, via weight(1f). Both borders are
        // transparent, so the field draws no outline and only the cursor uses the primary colour.
        OutlinedTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.weight(1f).height(56.dp),
            placeholder = { Text(placeholder, color = YxjColor.textHint, fontSize = 13.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                cursorColor = YxjColor.primary
            ),
        )
    }
}

/**
 * Compose observes writes to state.value, so the list is replaced as a whole.
 */
private fun setAddressListValue(state: MutableState<List<AddressDto>>, list: List<AddressDto>) {
    state.value = list
}

/**
 * Each setter below overwrites one state holder with the given value and does nothing else. It
 * makes no check, so empty strings and zero are stored as given.
 */
private fun setAddressPageValue(state: MutableState<AddressPageState>, state1: AddressPageState) {
    state.value = state1
}

private fun setAddressEditField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditField7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditNumber1(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun setAddressEditNumber2(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun setAddressEditField8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddressEditorState(state: MutableState<AddressEditorState>, state1: AddressEditorState) {
    state.value = state1
}

/**
 * Writes intValue rather than value, so the index is stored as a primitive Int with no boxing.
 */
private fun setAddressEditIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}
