/*
 * Gives FaceConsentView a click listener that asks the view model to retry.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View

internal fun FaceConsentView.onRetryClick(): (View) -> Unit = {
    viewModel.retry()
}
