/*
 * Runs the back camera for barcode scanning with a 1080×1920 target resolution. Frames from the
 * camera host feed a BarcodeAnalysisPipeline that decodes with a BarcodeDecoder on the lifecycle
 * scope. That pipeline is both the camera source and the state that closeCameraAndWait watches.
 * Starting binds the camera config to the host before the base class starts the camera.
 */
package co.belrabex.hyperkyc.ui.barcode.controllers

import android.util.Size
import android.widget.FrameLayout
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BarcodeAnalysisPipeline
import co.belrabex.hyperkyc.BarcodeDecoder
import co.belrabex.hyperkyc.CameraConfig
import co.belrabex.hyperkyc.LensFacing
import co.belrabex.hyperkyc.camera.core.BaseCameraController
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal open class BarcodeCameraController(
    lifecycleOwner: LifecycleOwner,
    previewContainer: FrameLayout
) : BaseCameraController(lifecycleOwner, previewContainer) {

    private val cameraConfig = CameraConfig(
        lensFacing = LensFacing.BACK,
        resolutionSelector = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(FRAME_WIDTH_PX, FRAME_HEIGHT_PX),
                    // fallback rule
                    1
                )
            )
            .build()
    )

    /**
     * frameProvider() reads cameraHost from the base class, whose constructor has already run, so
     * the pipeline receives the host when this property initializes.
     */
    val analysisPipeline: BarcodeAnalysisPipeline =
        BarcodeAnalysisPipeline(frameProvider(), BarcodeDecoder(), lifecycleOwner.lifecycleScope)

    override fun getCameraSource() = analysisPipeline

    /** The camera host, under the names this controller reads it by. */
    private fun frameProvider() = cameraHost

    /**
     * This is the same object as frameProvider(), the camera host.
     */
    private val cameraBinder get() = cameraHost

    // Closes the camera and suspends until the analysis state reaches Closed or Error.
    open suspend fun closeCameraAndWait(): Result<Unit> =
        suspendCancellableCoroutine { cont ->
            val job = scope.launch {
                closeCamera()
                // An Error state also ends the wait, so the call returns success even when the
                // pipeline reports an error. If neither state arrives, the call stays suspended.
                analysisPipeline.state.first {
                    it is BarcodeCameraState.Closed || it is BarcodeCameraState.Error
                }
                cont.resume(Result.success(Unit))
            }
            // Cancelling the caller cancels the launched job, which stops both the close and the
            // wait.
            cont.invokeOnCancellation { job.cancel() }
        }

    final override fun startCamera() {
        // The config must be bound to the host before super.startCamera(), so the camera starts
        // with this back lens and resolution.
        cameraBinder.bind(lifecycleOwner, cameraConfig)
        super.startCamera()
    }

    /** Binds this controller's camera config and starts the camera. */
    fun bindCamera() = startCamera()

    private companion object {
        // Target input resolution.
        const val FRAME_WIDTH_PX = 1080
        // The resolution is written width-first as 1080×1920, which is a portrait shape.
        const val FRAME_HEIGHT_PX = 1920
    }
}
