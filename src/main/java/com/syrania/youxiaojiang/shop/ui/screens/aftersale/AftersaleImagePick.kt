/*
 * Uploads one picked image and appends the returned path to the photo list, or shows a retry toast
 * when the upload yields null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 单图选完即上传，成功后追加路径，失败 toast。
 */
internal suspend fun pickAndAddAftersaleImage(
    context: Context,
    uri: Uri,
    photos: SnapshotStateList<String>,
    uploadingState: MutableState<Boolean>,
) {
    val path = uploadAftersaleImage(context, uri)
    // The uploading flag is cleared before the branch, so it resets whether or not a path came
    // back.
    uploadingState.value = false
    if (path != null) {
        photos.add(path)
    } else {
        Toast.makeText(context, "图片上传失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
