/*
 * Suspends until the location helper returns a result from the GPS provider of the given location
 * manager.
 */
package co.belrabex.hyperkyc

import android.location.LocationManager

private class GpsProviderCheck(private val locationManager: LocationManager) {
    suspend fun run(): LocationResult {
        return LocationHelper.requestProviderLocation(locationManager, LocationManager.GPS_PROVIDER)
    }
}
