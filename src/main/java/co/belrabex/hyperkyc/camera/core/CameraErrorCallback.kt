/*
 * Adapts a nullable-error callback: a throwable goes to onError, and null calls onStart.
 */
package co.belrabex.hyperkyc.camera.core

import co.belrabex.hyperkyc.BaseSessionController

internal class CameraErrorCallback(private val callback: BaseSessionController) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        if (e != null) callback.onError(e) else callback.onStart()
    }
}
