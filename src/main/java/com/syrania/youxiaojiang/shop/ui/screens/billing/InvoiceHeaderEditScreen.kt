/*
 * Shows a Compose form that creates an invoice header, or edits one when an id is passed. In edit
 * mode a launched effect fetches the header list, finds the entry with the matching id and copies
 * its values into local form state. classifyHeaderEditorState turns the outcome of that lookup
 * into a state. Any state other than Ready replaces the form with a spinner, a not-found message
 * or an error view whose retry bumps retryKey to rerun the effect. The selected type decides which
 * fields show and which are required. The save button checks those rules first, then hands every
 * field value and a setter for saving to saveInvoiceHeader.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The order here is the left-to-right order of the type buttons; the keys must match the
 * "personal", "company" and "special_vat" literals that the field visibility and validation below
 * compare against.
 */
private val TYPE_OPTIONS = listOf(
    TypeOption("personal", "👤 个人"),
    TypeOption("company", "🏢 普票"),
    TypeOption("special_vat", "📃 专票"),
)

private data class TypeOption(val key: String, val label: String)

// A failed request with HTTP 404 means the header no longer exists.
internal fun classifyHeaderEditorState(found: Boolean, requestFailed: Boolean, httpStatus: Int? = null): HeaderEditorState {
    if (requestFailed && httpStatus == 404) return HeaderEditorState.NotFound
    if (requestFailed) return HeaderEditorState.Error
    if (found) return HeaderEditorState.Ready
    // Reached only when the request succeeded but no matching header was in the list.
    return HeaderEditorState.NotFound
}

@Composable
fun InvoiceHeaderEditScreen(nav: NavController, id: Long?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isEdit = id != null

    var title by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("personal") }
    var taxNo by remember { mutableStateOf("") }
    var companyAddress by remember { mutableStateOf("") }
    var companyPhone by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var bankAccount by remember { mutableStateOf("") }
    var isDefault by remember { mutableStateOf(false) }
    // Edit mode starts at Loading so the empty defaults above are never shown as if they were the
    // saved header.
    var editorState by remember {
        mutableStateOf(if (isEdit) HeaderEditorState.Loading else HeaderEditorState.Ready)
    }
    // Only read as a key of the LaunchedEffect below; each increment restarts the load.
    var retryKey by remember { mutableStateOf(0) }
    var saving by remember { mutableStateOf(false) }

    // A change of either key cancels the running load and starts a new one; for a new header the
    // effect returns at once and the state stays Ready.
    LaunchedEffect(id, retryKey) {
        val headerId = id ?: return@LaunchedEffect
        // Resets the state on a retry so the error view gives way to the spinner while the new
        // request runs.
        editorState = HeaderEditorState.Loading
        try {
            // Fetches the whole header list and picks the first entry whose id matches; there is
            // no request for a single header.
            val h = NetworkModule.yxjP2Api.headers().firstOrNull { it.id == headerId }
            if (h == null) {
                editorState = classifyHeaderEditorState(found = false, requestFailed = false)
                return@LaunchedEffect
            }
            title = h.title
            type = h.type
            // Null optional fields become empty strings, so the text fields and the isBlank checks
            // on save always get a non-null value.
            taxNo = h.taxNo.orEmpty()
            companyAddress = h.companyAddress.orEmpty()
            companyPhone = h.companyPhone.orEmpty()
            bankName = h.bankName.orEmpty()
            bankAccount = h.bankAccount.orEmpty()
            // The flag is nullable, and comparing with true maps null to false.
            isDefault = h.isDefault == true
            editorState = classifyHeaderEditorState(found = true, requestFailed = false)
        } catch (e: Exception) {
            // A non-HTTP failure yields a null status, so the classifier returns Error rather than
            // NotFound.
            editorState = classifyHeaderEditorState(
                found = false,
                requestFailed = true,
                httpStatus = (e as? HttpException)?.code(),
            )
        }
    }

    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        // 简易标题栏
        Row(
            Modifier.fillMaxWidth().background(YxjColor.primary).padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
            Text(
                if (isEdit) "编辑抬头" else "新建抬头",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The form below is composed only in the Ready state, so the save button cannot be reached
        // while a header is loading or failed to load.
        if (editorState != HeaderEditorState.Ready) {
            // weight(1f) gives the status view all the height left under the title bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (editorState) {
                    HeaderEditorState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = YxjColor.primary)
                    }
                    HeaderEditorState.NotFound -> YxjEmpty(
                        title = "抬头已不存在",
                        desc = "该开票抬头可能已被删除，请返回列表",
                        actionText = "返回列表",
                        onAction = { nav.popBackStack() },
                    )
                    HeaderEditorState.Error -> BillingLoadError(
                        title = "抬头加载失败",
                        description = "未读取到原抬头，暂不能保存修改",
                        onRetry = { retryKey++ },
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> {}
                }
            }
            // Leaves the Column lambda early, so the form is skipped for this composition.
            return@Column
        }

        // The weight keeps the scrollable area below the title bar, and verticalScroll lets the
        // longer special_vat form scroll.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("抬头类型", color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                TYPE_OPTIONS.forEach { option ->
                    val selected = option.key == type
                    // weight(1f) gives the three options equal widths; each one, the last
                    // included, keeps 6dp of end padding.
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) YxjColor.primary.copy(alpha = 0.14f) else Color.White)
                            .clickable { type = option.key }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = option.label,
                            color = if (selected) YxjColor.primary else YxjColor.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(title, { title = it }, label = { Text("抬头名称 *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            // The tax number shows for both the company and special_vat types.
            if (type != "personal") {
                // Trimming on every change means spaces can never be entered into the tax number;
                // the bank account field below does the same.
                OutlinedTextField(taxNo, { taxNo = it.trim() }, label = { Text("税号 *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            }
            // special_vat shows four required fields, while company shows only address and phone,
            // without the required mark, and they are not checked on save.
            if (type == "special_vat") {
                OutlinedTextField(companyAddress, { companyAddress = it }, label = { Text("地址 *") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(companyPhone, { companyPhone = it }, label = { Text("电话 *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(bankName, { bankName = it }, label = { Text("开户行 *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(bankAccount, { bankAccount = it.trim() }, label = { Text("账号 *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            } else if (type == "company") {
                OutlinedTextField(companyAddress, { companyAddress = it }, label = { Text("地址") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(companyPhone, { companyPhone = it }, label = { Text("电话") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isDefault, { isDefault = it }, colors = CheckboxDefaults.colors(checkedColor = YxjColor.primary))
                Text("设为默认抬头", color = YxjColor.textPrimary, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            // The label shows the saving text first, ahead of the edit or create text.
            YxjGradientButton(
                if (saving) "保存中..." else if (isEdit) "保存修改" else "新建抬头",
                onClick = {
                    if (title.isBlank()) {
                        // The checks run in order and stop at the first failure, so a company
                        // header with both title and tax number blank shows only this toast.
                        Toast.makeText(context, "请填写抬头名称", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                    }
                    if (type != "personal" && taxNo.isBlank()) {
                        // Applies to company and special_vat.
                        Toast.makeText(context, "请填写税号", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                    }
                    if (type == "special_vat" && (companyAddress.isBlank() || companyPhone.isBlank() || bankName.isBlank() || bankAccount.isBlank())) {
                        // Only special_vat checks these four fields; for company, a blank address
                        // or phone passes.
                        Toast.makeText(context, "专票需要完整的地址电话开户行账号", Toast.LENGTH_SHORT).show(); return@YxjGradientButton
                    }
                    scope.launch {
                        // saveInvoiceHeader sets saving, which disables the button and changes its
                        // label, blocking a second launch; it clears it even when the save throws.
                        saveInvoiceHeader(
                            id,
                            context,
                            isEdit,
                            nav,
                            { saving = it },
                            title,
                            type,
                            taxNo,
                            companyAddress,
                            companyPhone,
                            bankName,
                            bankAccount,
                            isDefault,
                        )
                    }
                },
                enabled = !saving,
            )
            // Leaves space under the button at the end of the scroll area.
            Spacer(Modifier.height(32.dp))
        }
    }
}
