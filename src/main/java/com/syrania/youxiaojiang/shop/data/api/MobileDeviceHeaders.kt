/*
 * Builds the headers that identify the app and device on mobile requests. The device id is checked
 * against a strict pattern, and the other values are cleaned into bounded printable ASCII.
 */
package com.syrania.youxiaojiang.shop.data.api

const val MOBILE_APP_KEY_HEADER = "X-HS-App-Key"
const val MOBILE_DEVICE_ID_HEADER = "X-HS-Device-Id"
const val MOBILE_DEVICE_NAME_HEADER = "X-HS-Device-Name"
const val MOBILE_DEVICE_MODEL_HEADER = "X-HS-Device-Model"
const val MOBILE_OS_VERSION_HEADER = "X-HS-OS-Version"
const val MOBILE_APP_VERSION_HEADER = "X-HS-App-Version"
const val MOBILE_APP_KEY = "yxj_customer"

fun mobileDeviceHeaders(
    deviceId: String,
    deviceName: String,
    deviceModel: String,
    osVersion: String,
    appVersion: String
): Map<String, String> {
    // Only the device id can fail here. It must be 8 to 100 letters, digits, '.', '_', ':' or '-';
    // the other values are cleaned instead.
    require(deviceId.matches(Regex("^[A-Za-z0-9._:-]{8,100}$"))) { "Invalid installation identity" }
    // A linked map keeps the headers in insertion order.
    return linkedMapOf(
        MOBILE_APP_KEY_HEADER to MOBILE_APP_KEY,
        MOBILE_DEVICE_ID_HEADER to deviceId,
        MOBILE_DEVICE_NAME_HEADER to asciiHeaderValue(deviceName, "YXJ Customer Android", 100),
        MOBILE_DEVICE_MODEL_HEADER to asciiHeaderValue(deviceModel, "Android device", 100),
        MOBILE_OS_VERSION_HEADER to asciiHeaderValue(osVersion, "Android", 30),
        MOBILE_APP_VERSION_HEADER to asciiHeaderValue(appVersion, "unknown", 30)
    )
}

// Replaces non-printable and non-ASCII characters with '_' and falls back when nothing usable remains.
fun asciiHeaderValue(raw: String?, fallback: String, maxLength: Int): String {
    // The second trim drops spaces exposed by the cut, so "ab cd" with maxLength 3 becomes "ab".
    val cleaned = raw
        .orEmpty()
        .trim()
        .map { character -> if (character.code in 0x20..0x7e) character else '_' }
        .joinToString("")
        .take(maxLength)
        .trim()

    // Null, empty or all-space input yields the fallback, which is itself cut to maxLength.
    return cleaned.ifBlank { fallback.take(maxLength) }
}
