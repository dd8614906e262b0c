package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.validatedPublicHttpsUrl
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

private fun readBool60(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool61(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString63(state: MutableState<String>): String {
    return state.value
}

private fun writeString64(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readBool66(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool67(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool69(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString73(state: MutableState<String>): String {
    return state.value
}

private fun writeString74(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readString76(state: MutableState<String>): String {
    return state.value
}

private fun writeString77(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readString79(state: MutableState<String>): String {
    return state.value
}

private fun writeString80(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readInt82(state: MutableIntState): Int {
    return state.intValue
}

private fun writeInt83(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readBool85(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool86(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool88(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBool91(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool92(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString94(state: MutableState<String>): String {
    return state.value
}

private fun writeString95(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readBool97(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBool98(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLegalUrls100(state: MutableState<Map<String, String>>): Map<String, String> {
    return state.value
}

private fun setLegalUrls101(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

private fun setMemberCenterInt12(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setMemberCenterString15(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCouponItems28(state: MutableState<List<Map<String, Any>>>, value: List<Map<String, Any>>) {
    state.value = value
}

private fun setCouponString34(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCouponInt37(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun openLegal(context: Context, url: MutableState<Map<String, String>>, key: String, title: String) {
    // A missing key gives null, and validatedPublicHttpsUrl is still called on it because it takes
    // a String?. A null result from either step shows the toast and opens nothing.
    val link = readLegalUrls100(url)[key].validatedPublicHttpsUrl()
    if (link == null) {
        Toast.makeText(context, "${title}暂时无法打开，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    // startActivity throws when no app can handle ACTION_VIEW for the link. That failure is caught
    // and shown as a toast instead of crashing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        .onFailure { Toast.makeText(context, "未找到可用的浏览器", Toast.LENGTH_SHORT).show() }
}

// Drops the stored token and sends the user back to the login screen.
private fun returnToLogin(navController: NavController) {
    // The token is cleared before navigating, so the login screen never starts with the old
    // credentials still stored.
    TokenStore.clear()
    navController.navigate("login") {
        // Popping to 0 inclusive empties the whole back stack, so Back from login cannot return to
        // screens that needed the token.
        popUpTo(0) { inclusive = true }
    }
}

@Composable
private fun SectionLabel(label: String) {
    Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = YxjColor.textSecondary, fontSize = 12.sp)
}

@Composable
private fun NavItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = if (danger) YxjColor.hot else YxjColor.textPrimary, fontSize = 13.sp)
        // The weighted spacer takes the free width and pushes the chevron to the right edge.
        Spacer(Modifier.weight(1f))
        // The chevron only decorates the row, so it has no content description.
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = YxjColor.textHint)
    }
}

// Prefers the server's "error" field, then the exception message, then the fallback.
private fun readableApiError(error: Throwable, fallback: String): String = ApiError.message(error, fallback)
