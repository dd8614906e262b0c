/*
 * Sends the recycle form to the bucket API and reports the outcome with a toast.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule

private suspend fun submitBucketRecycle(
    ctx: Context, name: MutableState<String>, phone: MutableState<String>,
    address: MutableState<String>, bucketType: MutableState<String>,
    count: MutableState<Int>, remark: MutableState<String>,
    submitting: MutableState<Boolean>, tab: MutableState<Int>
) { // 提交空桶回收
    // Any thrown exception lands in the failure branch. Text fields are trimmed, but bucketType is
    // sent as is.
    val r = runCatching {
        NetworkModule.bucketApi.submit(mapOf(
            "contactName" to name.value.trim(), "contactPhone" to phone.value.trim(),
            "address" to address.value.trim(), "bucketType" to bucketType.value,
            "bucketCount" to count.value, "remark" to remark.value.trim(),
        ))
    }
    // The submitting flag is cleared whether the request succeeded or failed.
    submitting.value = false
    if (r.isSuccess) {
        Toast.makeText(ctx, "提交成功，专人将与您联系", Toast.LENGTH_SHORT).show()
        // Only remark is reset, so the contact fields stay filled, and the tab moves to 1.
        remark.value = ""; tab.value = 1
    } else Toast.makeText(ctx, "提交失败: ${r.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
}
