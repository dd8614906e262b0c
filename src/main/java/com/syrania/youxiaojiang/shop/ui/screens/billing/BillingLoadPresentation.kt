/*
 * UI states for a billing load, including content shown while stale.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal enum class BillingLoadPresentation {
    Loading, Error, Empty, Content, StaleContent
}
