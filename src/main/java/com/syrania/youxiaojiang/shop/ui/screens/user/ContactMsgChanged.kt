/*
 * Change handler for the contact message text that stores each new value and replaces the request
 * id whenever the text differs.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class ContactMsgChanged(
    private val contactMsg: MutableState<String>,
    private val contactRequestId: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        // A changed message gets a fresh request id
        if (it != contactMsg.value) contactRequestId.value = UUID.randomUUID().toString()
        // Stored after the comparison, so the check runs against the previous text and repeating
        // the same text keeps the same id.
        contactMsg.value = it
    }
}
