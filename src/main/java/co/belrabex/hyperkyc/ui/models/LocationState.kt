package co.belrabex.hyperkyc.ui.models

/** What the location source is doing for the GPS gate before a capture. */
sealed class LocationState {
    object Idle : LocationState()
    object RequestEnableGPS : LocationState()
    object FetchingLocation : LocationState()
    data class LocationAvailable(val latitude: Double, val longitude: Double) : LocationState()
    object LocationUnavailable : LocationState()
}
