/*
 * Each call creates a new Compose state holding a freshly generated random UUID string,
 * independent of earlier calls.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

internal class NewClientRequestId {
    operator fun invoke(): MutableState<String> {
        return mutableStateOf(UUID.randomUUID().toString())
    }
}
