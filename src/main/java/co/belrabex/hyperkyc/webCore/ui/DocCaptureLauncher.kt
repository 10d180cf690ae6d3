/*
 * Opens document capture. When the config asks for location and none is known yet, it first waits
 * in a child scope for WebCoreLoadingCoroutine's verdict. On true it clears loading and mounts
 * DocFragment; on false it reports user_cancelled with code 108 and the GPS-denied message.
 */
package co.belrabex.hyperkyc.webCore.ui

import androidx.core.os.bundleOf
import co.belrabex.hyperkyc.FragmentNavigator
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.ui.doc.DocFragment
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import kotlinx.coroutines.coroutineScope

/** Mounts DocFragment once location access is settled; reports a cancellation otherwise. */
internal suspend fun HKWebCoreActivity.DocCaptureLauncher(capture: WorkflowUIState.DocCapture) {
    val state = configLazy.value
    val canProceed = if (state.hyperKycConfig.useLocation && state.location == null) {
        // coroutineScope suspends until load and any work it starts in this scope finish.
        coroutineScope { WebCoreLoadingCoroutine(this@DocCaptureLauncher).load(this) }
    } else true
    if (canProceed) {
        setLoading(false)
        FragmentNavigator.navigate(this@DocCaptureLauncher, DocFragment(), bundleOf("docCapture" to capture))
    } else {
        finishWithResult("user_cancelled", 108, getString(R.string.hk_gps_access_denied_by_user))
    }
}
