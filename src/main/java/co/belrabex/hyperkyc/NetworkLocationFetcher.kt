/*
 * Asks for a location from the network provider of the given LocationManager and returns
 * LocationHelper's result.
 */
package co.belrabex.hyperkyc

import android.location.LocationManager

internal class NetworkLocationFetcher(
    private val locationManager: LocationManager
) {
    suspend fun fetch(): LocationResult {
        return LocationHelper.requestProviderLocation(locationManager, LocationManager.NETWORK_PROVIDER)
    }
}
