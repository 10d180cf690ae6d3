package co.belrabex.hyperkyc

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face

/**
 * Runs face detection on [image], blocking until the detector task completes.
 */
internal class FaceDetectionCoroutine(
    private val detectorHolder: CameraProbeRunner,
    private val image: InputImage,
) {
    /**
     * Tasks.await blocks the calling thread and throws on the main thread; the detector is created
     * on first use.
     */
    suspend fun detect(): List<Face> = Tasks.await(detectorHolder.faceDetectorProvider.value.process(image))
}
