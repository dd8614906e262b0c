package com.syrania.youxiaojiang.shop.ui.screens.checkout

/** Supplies the submission timestamp. */
internal object SubmissionTimestamp : () -> Long {
    /**
     * Wall-clock milliseconds since the epoch; jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
