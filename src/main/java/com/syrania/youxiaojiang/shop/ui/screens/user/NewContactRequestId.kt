/*
 * Each call returns a new Compose state holding a random UUID string, so every caller gets its own
 * request id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

internal object NewContactRequestId : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(UUID.randomUUID().toString())
}
