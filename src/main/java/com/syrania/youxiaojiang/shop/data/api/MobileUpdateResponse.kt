/*
 * Update check reply; hasUpdate and forceUpdate default to false, and every other field defaults
 * to null.
 */
package com.syrania.youxiaojiang.shop.data.api

data class MobileUpdateResponse(
    val hasUpdate: Boolean = false,
    val version: String? = null,
    val versionCode: Int? = null,
    val apkUrl: String? = null,
    val changelog: String? = null,
    val forceUpdate: Boolean = false
)
