/*
 * Decodes a barcode-capture state from JSON with the config's Gson, clears the loading indicator,
 * then mounts BarcodeFragment with that state under the "barcodeCapture" argument key.
 */
package co.belrabex.hyperkyc.webCore.ui

import androidx.core.os.bundleOf
import co.belrabex.hyperkyc.FragmentNavigator
import co.belrabex.hyperkyc.ui.barcode.BarcodeFragment
import co.belrabex.hyperkyc.ui.models.WorkflowUIState

/** Natively mounts BarcodeFragment. */
internal suspend fun HKWebCoreActivity.BarcodeCaptureLauncher(json: String) {
    val capture = configLazy.value.gson.fromJson(json, WorkflowUIState.BarcodeCapture::class.java)
    setLoading(false)
    FragmentNavigator.navigate(this@BarcodeCaptureLauncher, BarcodeFragment(), bundleOf("barcodeCapture" to capture))
}
