/*
 * Runs face detection on one image with the holder's detector and returns the detected faces as a
 * list.
 */
package co.belrabex.hyperkyc.ui.face.detector

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face

internal class FaceDetectSuspendTask(private val detectorHolder: FaceDetectionProcessor, private val image: InputImage) {

    suspend fun detect(): List<Face> {
        // Tasks.await blocks the calling thread even inside this suspend function and throws on
        // the main thread; a failed detection task throws instead of returning an empty list.
        return Tasks.await(
            detectorHolder.detector
                .value
                .process(image)
        ).toList()
    }
}
