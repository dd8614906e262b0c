package com.syrania.youxiaojiang.shop.ui.screens.checkout

import java.util.UUID

/** Creates the identifier of a new pending submission. */
internal object NewSubmissionIdFactory : () -> String {
    /**
     * Random version 4 UUID, so each call returns a fresh id.
     */
    override fun invoke(): String = UUID.randomUUID().toString()
}
