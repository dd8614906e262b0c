/*
 * Unregisters a location listener from the LocationManager when invoked with any Throwable; the
 * listener is read from a shared mutable reference that must be filled before this runs.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.location.LocationListener
import android.location.LocationManager
import kotlin.jvm.internal.Ref

// Stops location updates once the locate request ends or is cancelled.
internal class LocateAddressCancelHandler(
    private val manager: LocationManager,
    private val listener: Ref.ObjectRef<LocationListener>
) : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        // A null reference throws instead of reaching removeUpdates.
        val current = listener.element
            ?: throw UninitializedPropertyAccessException("lateinit property listener has not been initialized")
        manager.removeUpdates(current)
    }
}
