/*
 * Resumes a waiting coroutine with the first fix that passes isFreshAccurateServiceLocation,
 * unregistering the listener held in listenerRef beforehand.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class AddressLocationListener(
    private val continuation: CancellableContinuation<Location>,
    private val manager: LocationManager,
    private val listenerRef: Ref.ObjectRef<LocationListener>
) : LocationListener {
    override fun onLocationChanged(location: Location) {

        // The isActive check skips fixes once the coroutine has resumed or been cancelled, so a
        // completed continuation is not resumed again.
        if (continuation.isActive && isFreshAccurateServiceLocation(location)) {

            // Throws if listenerRef was never filled.
            manager.removeUpdates(listenerRef.element ?: throw UninitializedPropertyAccessException("listener"))
            continuation.resume(location)
        }
    }
}
