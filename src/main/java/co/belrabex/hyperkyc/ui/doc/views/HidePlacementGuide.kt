/*
 * Hides the placement guide after 3000 ms unless the coroutine is cancelled first.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun DocCaptureView.hidePlacementGuide() {
    delay(3000)
    binding.ivPlacementGuide.visibility = View.GONE
}
