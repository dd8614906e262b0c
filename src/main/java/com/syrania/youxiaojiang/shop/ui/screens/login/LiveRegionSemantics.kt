package com.syrania.youxiaojiang.shop.ui.screens.login

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

// Marks the node as a polite live region so changes are announced.
private object LiveRegionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Polite waits for current speech to finish rather than interrupting it.
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
