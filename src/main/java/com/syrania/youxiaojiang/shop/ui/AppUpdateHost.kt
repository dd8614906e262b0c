/*
 * Checks the server for a newer app build, shows an update dialog, and downloads, verifies and
 * hands the package to the system installer. AppUpdateHost wraps the screen content and publishes
 * a check trigger through LocalAppUpdateRequester; each bump of its counter reruns the check
 * effect, which turns the response into a candidate through mobileUpdateCandidate and
 * trustedApkUrlOrNull. The confirm button runs downloadApk, verifyApkIdentity and
 * requestPackageInstall in that order, so a file whose package name, version code or signing
 * certificate differs never reaches the installer. The downloaded file is kept in state so a later
 * tap can reuse it.
 */
package com.syrania.youxiaojiang.shop.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.syrania.youxiaojiang.shop.data.api.MOBILE_APP_KEY
import com.syrania.youxiaojiang.shop.data.api.MobileUpdateResponse
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.InstallIdentityStore
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The default is a no-op, so callers outside AppUpdateHost can invoke the requester harmlessly;
 * inside it, requestCheck replaces it.
 */
val LocalAppUpdateRequester = staticCompositionLocalOf<() -> Unit> { {} }

// Accepts only HTTPS .apk links on the update host; relative links are resolved against the API base.
fun trustedApkUrlOrNull(raw: String?, apiBase: String): String? {
    // Null, empty or whitespace-only input yields null, which leaves the candidate with no
    // download URL rather than failing the check.
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val base = apiBase.toHttpUrlOrNull() ?: return null
    // An absolute link parses directly; otherwise it is resolved against the base, e.g. "app.apk"
    // against a base path "/api/" becomes "/api/app.apk" on the base host.
    val url = value.toHttpUrlOrNull() ?: base.resolve(value) ?: return null
    val host = url.host.lowercase(Locale.ROOT)
    // HttpUrl reports 443 for https without an explicit port, so both the default and an explicit
    // ":443" pass; any other port is rejected.
    if (url.scheme != "https" || url.port != 443) return null
    // The suffix includes the leading dot, so a host that merely ends in the same letters without
    // being a subdomain is rejected.
    if (host != "updates.example" && !host.endsWith(".updates.example")) return null
    if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
    // Only the path is checked, so "/a.apk?x=1" passes while "/a?f=.apk" does not.
    if (!url.encodedPath.lowercase(Locale.ROOT).endsWith(".apk")) return null
    return url.toString()
}

/**
 * Returns null when the server reports no update and throws when the version code is missing or
 * not above currentCode; an untrusted link does not throw but gives a null downloadUrl, which the
 * dialog reports.
 */
fun mobileUpdateCandidate(response: MobileUpdateResponse, currentCode: Int, apiBase: String): MobileUpdateCandidate? {
    if (!response.hasUpdate) return null
    val versionCode = response.versionCode ?: error("更新信息缺少版本码")
    check(versionCode > currentCode) { "更新版本码无效" }
    // The label falls back to the code as text, e.g. versionCode 20047 with a blank version shows
    // "20047".
    val version = response.version?.trim()?.takeIf { it.isNotEmpty() } ?: versionCode.toString()
    return MobileUpdateCandidate(
        version,
        versionCode,
        trustedApkUrlOrNull(response.apkUrl, apiBase),
        response.changelog?.trim().orEmpty(),
        response.forceUpdate,
    )
}

@Composable
fun AppUpdateHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This counter is the LaunchedEffect key; its initial value runs one automatic check on first
    // composition with userInitiated false, so that check shows no toasts.
    var checkVersion by remember { mutableIntStateOf(0) }
    var userInitiated by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf<MobileUpdateCandidate?>(null) }
    var working by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var packagePath by remember { mutableStateOf<File?>(null) }

    LaunchedEffect(checkVersion) {
        // Together with the guard in requestCheck, this keeps only one check in flight.
        if (checking) return@LaunchedEffect
        checking = true
        val result = runCatching {
            mobileUpdateCandidate(
                NetworkModule.mobileAppApi.checkUpdate(
                    MOBILE_APP_KEY,
                    20046,
                    "2.0.0.46",
                    InstallIdentityStore.getOrCreate(),
                ),
                20046,
                NetworkModule.currentApiBase(),
            )
        }
        // Reset before handling the result so the confirm button, which is disabled while
        // checking, re-enables on both outcomes.
        checking = false
        // A successful check replaces the candidate and clears the status and remembered package
        // file, so the next install downloads again.
        result.onSuccess {
            update = it
            status = null
            packagePath = null
            if (userInitiated && it == null) Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
        }.onFailure {
            // A failed check keeps any existing candidate and dialog; failures of the automatic
            // check stay silent.
            if (userInitiated) Toast.makeText(context, "更新检查失败，请稍后重试", Toast.LENGTH_LONG).show()
        }
        // Cleared so a toast only follows the check the user asked for.
        userInitiated = false
    }

    // Taps during a running check are ignored rather than queued.
    val requestCheck: () -> Unit = {
        if (!checking) {
            userInitiated = true
            checkVersion++
        }
    }
    CompositionLocalProvider(LocalAppUpdateRequester provides requestCheck) {
        Box(modifier = Modifier.fillMaxSize()) { content() }
    }

    // Content is already composed above, so returning here only skips the dialog.
    val candidate = update ?: return
    val packageInvalid = candidate.downloadUrl == null
    // Forced updates and a running download or install cannot be dismissed by tapping outside.
    AlertDialog(
        onDismissRequest = { if (!candidate.forceUpdate && !working) update = null },
        title = { Text(if (candidate.forceUpdate) "必须更新" else "发现新版本") },
        text = {
            Column {
                Text("新版本 v${candidate.version}")
                if (candidate.changelog.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(candidate.changelog)
                }
                if (packageInvalid) {
                    Spacer(Modifier.height(8.dp))
                    Text("更新包地址无效，请联系管理员修正发布配置。")
                }
                status?.let { Spacer(Modifier.height(8.dp)); Text(it) }
                if (working) {
                    Spacer(Modifier.height(12.dp))
                    CircularProgressIndicator()
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !working && !checking,
                onClick = {
                    if (packageInvalid) {
                        // With no usable package URL, the confirm button re-runs the check instead
                        // of downloading.
                        userInitiated = true
                        checkVersion++
                        return@TextButton
                    }
                    scope.launch {
                        working = true
                        status = "正在准备安全更新包…"
                        runCatching {
                            // A remembered file that still exists is reused, yet it is verified
                            // again before every install launch.
                            val file = packagePath?.takeIf { it.isFile } ?: downloadApk(context, candidate).also { packagePath = it }
                            verifyApkIdentity(context, file, candidate.versionCode)
                            requestPackageInstall(context, file)
                        }.onSuccess {
                            // Both install results are covered, so this when needs no else branch.
                            status = when (it) {
                                InstallLaunchResult.PERMISSION_SETTINGS -> "请允许安装未知应用，返回后再次点安装"
                                InstallLaunchResult.INSTALLER -> "安装程序已打开；若取消，仍需完成本次更新"
                            }
                        }.onFailure {
                            // Any failure from download, verification or launch ends here;
                            // packagePath is not cleared, so a retry reuses that file if it still
                            // exists.
                            status = "下载包校验失败，或无法启动安装；请重试"
                        }
                        // Runs after either outcome so the buttons and dismiss paths come back.
                        working = false
                    }
                },
            ) { Text(if (packageInvalid) "重新检查" else if (packagePath?.isFile == true) "安装更新" else "下载并安装") }
        },
        dismissButton = if (!candidate.forceUpdate && !working) {
            { TextButton(onClick = { update = null }) { Text("取消") } }
        } else {
            // Null removes the cancel button for forced updates and while work is running.
            null
        },
    )
}

/**
 * Runs on the IO dispatcher and returns the file only after DownloadManager reports success and
 * the file is non-empty.
 */
private suspend fun downloadApk(context: Context, update: MobileUpdateCandidate): File = withContext(Dispatchers.IO) {
    // The dialog only calls this when downloadUrl is not null, so this requirement holds on that
    // path.
    val url = requireNotNull(update.downloadUrl)
    val directory = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) {
        "External files directory is unavailable"
    }
    val name = "yxj-customer-update-${update.versionCode}.apk"
    val apk = File(directory, name)
    // Deleting first keeps a leftover file at this per-version name from standing in for the new
    // download.
    if (apk.exists() && !apk.delete()) error("Cannot replace previous update package")
    val manager = context.getSystemService(DownloadManager::class.java) ?: error("Download service is unavailable")
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("油小将更新 v${update.version}")
        .setDescription("正在下载安全更新包")
        .setMimeType(APK_MIME)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(false)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
    val id = manager.enqueue(request)
    try {
        // Polls every 500 ms up to 3,600 times, i.e. about 3,600 × 0.5 s = 1,800 s before timing
        // out.
        repeat(3_600) {
            // The cursor is closed by use; a missing row means the download entry was removed.
            val completed = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) error("Update download disappeared")
                when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> return@use true
                    DownloadManager.STATUS_FAILED ->
                        error("Update download failed: ${cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))}")
                    else -> false
                }
            }
            if (completed) {
                // Even a successful status is rejected when the file is absent or zero bytes.
                if (!apk.isFile || apk.length() <= 0) error("Downloaded package is empty")
                return@withContext apk
            }
            delay(500)
        }
        error("Update download timed out")
    } catch (error: Throwable) {
        manager.remove(id)
        throw error
    }
}

/**
 * On Android O and later without install permission, opens this app's unknown-sources settings
 * instead of the installer; the dialog then asks the user to tap again.
 */
private fun requestPackageInstall(context: Context, apk: File): InstallLaunchResult {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
        )
        return InstallLaunchResult.PERMISSION_SETTINGS
    }
    // getUriForFile throws when the file lies outside the provider's configured paths, and the
    // dialog then reports a failure.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    // The read grant lets the installer open the content URI, since it cannot read this app's
    // external files directory directly.
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    return InstallLaunchResult.INSTALLER
}

private fun verifyApkIdentity(context: Context, apk: File, expectedVersionCode: Int) {
    // Signing data is requested with the flag matching the API level, and signingDigests reads the
    // matching field.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
        ?: error("Downloaded file is not an Android package")
    require(archive.packageName == context.packageName) { "Update package name mismatch" }
    val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        archive.longVersionCode
    } else {
        @Suppress("DEPRECATION") archive.versionCode.toLong()
    }
    // Both sides are compared as Long, e.g. expected 20047 must equal the archive's 20047L
    // exactly.
    require(archiveVersion == expectedVersionCode.toLong()) { "Update version code mismatch" }
    val installed = context.packageManager.getPackageInfo(context.packageName, flags)
    // The check passes when the downloaded and installed packages share at least one certificate
    // digest.
    require(signingDigests(archive).intersect(signingDigests(installed)).isNotEmpty()) { "Update signing certificate mismatch" }
}

// SHA-256 hex digests of the package's signing certificates.
private fun signingDigests(info: PackageInfo): Set<String> {
    // With one signer the certificate history is used, so a package whose key was rotated still
    // shares its past certificate with the installed app.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.let { signing ->
            if (signing.hasMultipleSigners()) signing.apkContentsSigners.asList()
            else signing.signingCertificateHistory.asList()
        }.orEmpty()
    } else {
        @Suppress("DEPRECATION") info.signatures?.asList().orEmpty()
    }
    // Each certificate gets a fresh digest, written as two lowercase hex digits per byte, e.g.
    // byte 0x0A becomes "0a".
    return signatures.map {
        MessageDigest.getInstance("SHA-256")
            .digest(it.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }.toSet()
}

/**
 * Shared by the download request and the installer intent.
 */
private const val APK_MIME = "application/vnd.android.package-archive"
