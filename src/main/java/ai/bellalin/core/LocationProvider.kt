/*
 * Keeps one location snapshot. start, called from SecondaryComponents.init, reads it once, and
 * stop clears it; readers on any thread get the latest written value through the volatile field.
 */
package ai.bellalin.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location, read when the secondary components start and dropped when they
 * stop. Nothing is read without a location permission.
 */
object LocationProvider {
    @Volatile
    var lastLocation: Location? = null
        private set

    @SuppressLint("MissingPermission")
    fun start() {
        // Without a context, a location permission or a location service, start returns at once
        // and any earlier snapshot stays.
        val context = AppContextHolder.getContext() ?: return
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        lastLocation = try {
            // Takes the newest of the enabled providers' last fixes by timestamp; when no provider
            // has a fix the result is null.
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    fun stop() {
        lastLocation = null
    }
}
