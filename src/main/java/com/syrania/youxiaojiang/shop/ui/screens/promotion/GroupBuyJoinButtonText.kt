/*
 * Draws the join button's bold GroupRed label, picked from the submission flag and the detail's
 * joined status; joiningState is read during composition, so the label follows it as it changes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail

internal class GroupBuyJoinButtonText(
    private val detail: GroupBuyDetail,
    private val joiningState: MutableState<Boolean>,
) {
    // Called from the button's content lambda.
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = when {
                // The joining check comes first, so even an already-joined detail shows "提交中…"
                // while a request is pending; otherwise joined users see the update-address
                // wording and others the confirm-join wording.
                joiningState.value -> "提交中…"
                detail.isJoined -> "更新收货地址"
                else -> "确认参团"
            },
            color = GroupRed,
            fontWeight = FontWeight.Bold,
        )
    }
}
