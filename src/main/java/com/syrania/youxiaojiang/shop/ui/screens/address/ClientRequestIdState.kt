/*
 * Supplies a new Compose state holding a random UUID string on each invocation.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

internal object ClientRequestIdState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(UUID.randomUUID().toString())
}
