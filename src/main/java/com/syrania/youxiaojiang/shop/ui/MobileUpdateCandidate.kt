/*
 * Immutable value holding an update's version, code, optional download URL, changelog and force
 * flag.
 */
package com.syrania.youxiaojiang.shop.ui

data class MobileUpdateCandidate(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String?,
    val changelog: String,
    val forceUpdate: Boolean
)
