/*
 * Uploads one picked image and updates shared state with the result.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 上传选中的图片，成功后加入 photos，失败时提示。 */
internal suspend fun uploadPickedImage(
    ctx: Context,
    uri: Uri,
    photos: SnapshotStateList<String>,
    uploading: MutableState<Boolean>,
) {
    val url = uploadServiceImage(ctx, uri)
    // Cleared before the result is checked, so the flag resets whether the upload returned a URL
    // or null.
    uploading.value = false
    if (url != null) {
        photos.add(url)
    } else {
        Toast.makeText(ctx, "图片上传失败, 请重试", Toast.LENGTH_SHORT).show()
    }
}
