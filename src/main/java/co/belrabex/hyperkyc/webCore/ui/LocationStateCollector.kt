/*
 * Reacts to each emitted LocationState by managing the activity's GPS settings bottom sheet, which
 * activity.gpsSheet holds between emissions. A GPS-enable request replaces any open sheet with a
 * new one whose callback completes the shared deferred. Fetching swaps the sheet's message for its
 * loader. Either result of the fetch dismisses the sheet and clears the reference.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.view.View

import co.belrabex.hyperkyc.showGPSSettingsBottomSheet
import co.belrabex.hyperkyc.ui.models.LocationState

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal class LocationStateCollector(
    private val activity: HKWebCoreActivity,
    private val deferred: CompletableDeferred<Unit>,
) : FlowCollector<LocationState> {

    override suspend fun emit(value: LocationState) {
        when (value) {
            LocationState.RequestEnableGPS -> {
                // The old sheet is dismissed first, so a repeated request does not leave an
                // earlier sheet on screen.
                activity.gpsSheet?.dialog?.dismiss()
                activity.gpsSheet = activity.showGPSSettingsBottomSheet(
                    CompleteDeferredAction(deferred)
                )
            }

            LocationState.FetchingLocation -> {
                activity.gpsSheet?.let {
                    it.binding.messageView.visibility = View.GONE
                    it.binding.loaderView.visibility = View.VISIBLE
                }
            }

            is LocationState.LocationAvailable -> {
                activity.gpsSheet?.dialog?.dismiss()
                activity.gpsSheet = null
            }

            LocationState.LocationUnavailable -> {
                activity.gpsSheet?.dialog?.dismiss()
                activity.gpsSheet = null
            }
            LocationState.Idle -> Unit
        }
    }
}
