/*
 * Opens the phone dialer with the order's provider phone number already filled in, without placing
 * the call. If startActivity throws, for example when no app handles ACTION_DIAL, runCatching
 * drops the error silently.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.RowScope

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

internal class DialProvider(
    private val rowScope: RowScope,
    private val context: Context,
    private val dto: ServiceOrderDto,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:${dto.providerPhone}"),
                ),
            )
        }
    }
}
