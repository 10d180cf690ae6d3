package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

/**
 * Same as accept, but tracker.endTime is left untouched.
 */
internal fun FaceConsentView.onDeclineClick(): (View) -> Unit = { button ->
    val tracker = vm.tracker.value
    tracker.track("Selfie - Consent Declined", "timeSpent" to (System.currentTimeMillis() - tracker.startTime))
    button.isEnabled = false
    vm.sendEvent(FaceEvent.ConsentDeclined)
}
