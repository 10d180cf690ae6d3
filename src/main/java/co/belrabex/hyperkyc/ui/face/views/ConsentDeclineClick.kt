/*
 * Builds the consent decline listener, which tracks time spent since the session start, disables
 * the tapped button against repeat taps and sends FaceEvent.ConsentDeclined; unlike the accept
 * path it sets no end time.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

internal fun FaceConsentView.onDeclineClick(): (View) -> Unit = { button ->
    val tracker = viewModel.analyticsTracker
    tracker.trackEvent("Selfie - Consent Declined", "timeSpent" to (System.currentTimeMillis() - tracker.sessionStartMillis))
    button.isEnabled = false
    viewModel.handleEvent(FaceEvent.ConsentDeclined)
}
