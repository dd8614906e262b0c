/*
 * Module-internal enum naming two possible outcomes of launching an install.
 */
package com.syrania.youxiaojiang.shop.ui

internal enum class InstallLaunchResult {
    PERMISSION_SETTINGS,
    INSTALLER
}
