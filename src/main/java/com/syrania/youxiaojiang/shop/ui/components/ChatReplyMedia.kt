/*
 * Renders a chat reply attachment from a URL string, showing an unavailable label unless the
 * parsed URI passes every check. The type "image" gets an async image drawn with its own loader,
 * and any other type plays in an embedded VideoView. Both paths let a tap hand the URI to an
 * external app, and the video path changes its label once playback reports an error.
 */
package com.syrania.youxiaojiang.shop.ui.components

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

@Composable
fun ChatReplyMedia(type: String, value: String) {
    val context = LocalContext.current
    // Keyed on value, so parsing reruns only when the string changes; runCatching turns a parse
    // exception into null, which then ends in the fallback label.
    val uri = remember(value) { runCatching { Uri.parse(value) }.getOrNull() }
    // Only plain https links to the upload folder of the known hosts are shown
    val validUri = uri
        ?.takeIf { it.scheme == "https" }
        ?.takeIf { it.host in setOf("media.example", "www.media.example") }
        ?.takeIf { it.userInfo == null && it.port == -1 }
        ?.takeIf { it.path?.startsWith("/uploads/") == true }
    // Null covers both a parse failure and any failed check, for example an http scheme or an
    // explicit port such as 8443.
    if (validUri == null) {
        Text("附件暂不可用")
        return
    }
    // runCatching drops a failed start, such as no app able to handle the intent; the trailing
    // Unit gives the lambda the () -> Unit type that clickable needs.
    val open = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, validUri)) }; Unit }

    Column(Modifier.widthIn(max = 280.dp)) {
        // Anything other than exactly "image" goes to the video branch.
        if (type == "image") {
            // Remembered per context so it isn't rebuilt on every recomposition; on API 28 and
            // above the ImageDecoder-based decoder is added, below that GifDecoder.
            val imageLoader = remember(context) {
                @Suppress("DEPRECATION")
                ImageLoader.Builder(context)
                    .components {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            @Suppress("DEPRECATION")
                            add(ImageDecoderDecoder.Factory())
                        } else {
                            @Suppress("DEPRECATION")
                            add(GifDecoder.Factory())
                        }
                    }
                    .build()
            }
            // Each composition builds its own loader, so it is shut down when it leaves
            // composition.
            DisposableEffect(imageLoader) { onDispose { imageLoader.shutdown() } }
            AsyncImage(
                model = value,
                contentDescription = "客服图片",
                imageLoader = imageLoader,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp, max = 240.dp)
                    .clickable(onClick = open),
            )
            Text("查看原图", modifier = Modifier.clickable(onClick = open).padding(4.dp))
        } else {
            // Keyed on value, so a new URL clears an earlier failure.
            var failed by remember(value) { mutableStateOf(false) }
            if (!failed) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            val controller = MediaController(ctx)
                            controller.setAnchorView(this)
                            setMediaController(controller)
                            // Returning true marks the error as handled; setting failed removes
                            // the player and switches the label below to the browser prompt.
                            setOnErrorListener { _, _, _ -> failed = true; true }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    update = {
                        if (it.tag != value) {
                            // The tag records the URI already loaded, so update, which can run on
                            // each recomposition, calls setVideoURI only when value changes
                            // instead of restarting playback.
                            it.tag = value
                            it.setVideoURI(validUri)
                        }
                    },
                    onRelease = { it.stopPlayback() },
                )
            }
            // Stays clickable in both states, so the external viewer is reachable even after a
            // playback error.
            Text(
                if (failed) "点击在浏览器播放视频" else "打开视频",
                modifier = Modifier.clickable(onClick = open).padding(6.dp),
            )
        }
    }
}
