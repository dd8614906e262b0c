/*
 * Declares an empty class with no members, state or behavior.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

class ExternalSyntheticBackportWithForwarding0
