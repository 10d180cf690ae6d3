/*
 * Builds the consent accept listener: it stamps the tracker's end time, tracks an event with the
 * time spent since the session start, disables the clicked button so further taps fire nothing,
 * then sends FaceEvent.ConsentAccepted.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

internal fun FaceConsentView.onAcceptClick(): (View) -> Unit = { button ->
    val tracker = viewModel.analyticsTracker
    tracker.endTime = System.currentTimeMillis()
    tracker.trackEvent("Selfie - Consent Accepted", "timeSpent" to (System.currentTimeMillis() - tracker.sessionStartMillis))
    button.isEnabled = false
    viewModel.handleEvent(FaceEvent.ConsentAccepted)
}
