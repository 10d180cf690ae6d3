/*
 * Gives FaceConsentView a click listener that reports a user cancellation to the view model as
 * FaceEvent.UserCancelled, ignoring the clicked view.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

internal fun FaceConsentView.onCancelClick(): (View) -> Unit = {
    viewModel.handleEvent(FaceEvent.UserCancelled)
}
