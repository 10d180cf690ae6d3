package co.belrabex.hyperkyc

import android.content.Context
import android.location.LocationManager
import co.belrabex.hyperkyc.ui.models.LocationState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The location the GPS gate waits for, over [LocationHelper]: asks for GPS to be turned on while it
 * is off (RequestEnableGPS), then fetches (FetchingLocation) and publishes the outcome.
 */
class LocationStateSource(private val context: Context) {

    private val mutableState = MutableStateFlow<LocationState>(LocationState.Idle)
    val locationState: StateFlow<LocationState> = mutableState

    suspend fun fetchLocation() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Waits for the user to turn GPS on in the settings the sheet opens.
        while (!runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            mutableState.value = LocationState.RequestEnableGPS
            delay(GPS_POLL_MS)
        }
        mutableState.value = LocationState.FetchingLocation
        mutableState.value = when (val result = LocationHelper.fetchLocation(context)) {
            is LocationResult.Success -> LocationState.LocationAvailable(result.location.latitude, result.location.longitude)
            is LocationResult.Error -> LocationState.LocationUnavailable
        }
    }

    private companion object {
        const val GPS_POLL_MS = 500L
    }
}
