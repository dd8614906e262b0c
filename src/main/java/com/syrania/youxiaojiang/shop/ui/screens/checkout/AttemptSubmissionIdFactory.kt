package com.syrania.youxiaojiang.shop.ui.screens.checkout

import java.util.UUID

/** Creates submission ids for a checkout attempt. */
internal object AttemptSubmissionIdFactory : () -> String {
    /**
     * Same scheme as NewSubmissionIdFactory; every call yields a new random id.
     */
    override fun invoke(): String = UUID.randomUUID().toString()
}
