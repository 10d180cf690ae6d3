package co.belrabex.hyperkyc.camera.core

import android.widget.FrameLayout
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseSessionController
import co.belrabex.hyperkyc.CameraPreviewView
import co.belrabex.hyperkyc.CameraSessionState
import kotlinx.coroutines.flow.StateFlow

/**
 * Base of the face, document and barcode camera controllers. It owns the camera host on the screen's preview
 * container and drives the module's session controller (getCameraSource) with it: onStart or onError when the camera
 * starts or fails, then startFlow; onStop when the camera closes.
 */
abstract class BaseCameraController(
    val lifecycleOwner: LifecycleOwner,
    previewContainer: FrameLayout,
) {
    val scope: LifecycleCoroutineScope = lifecycleOwner.lifecycleScope
    val cameraHost = CameraPreviewView(previewContainer, lifecycleOwner)

    /** The camera's state; isPreviewLive while it runs. */
    val state: StateFlow<CameraSessionState> = cameraHost.state

    abstract fun getCameraSource(): BaseSessionController

    fun setLevelListener(listener: (String) -> Unit) {
        cameraHost.levelListener = listener
    }

    /** Starts the camera. A module's override binds its CameraConfig (cameraHost.bind) and then calls this. */
    open fun startCamera() {
        val source = getCameraSource()
        cameraHost.setStopHandler(CameraStartCallback(source))
        cameraHost.start { result ->
            val error = result as Throwable?
            CameraErrorCallback(source)(error)
            if (error == null) source.startFlow()
        }
    }

    /** Closes the camera; the session controller gets onStop. */
    fun closeCamera() = cameraHost.close()
}
