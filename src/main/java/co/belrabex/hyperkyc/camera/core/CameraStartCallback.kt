/*
 * Wraps a no-argument callback that forwards every call to the controller's onStop.
 */
package co.belrabex.hyperkyc.camera.core

import co.belrabex.hyperkyc.BaseSessionController

internal class CameraStartCallback(private val callback: BaseSessionController) : () -> Unit {
    override fun invoke() = callback.onStop()
}
