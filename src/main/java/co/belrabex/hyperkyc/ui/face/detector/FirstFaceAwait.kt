/*
 * Runs the processor's detector on one image, blocking on the ML Kit task, and returns the first
 * face or null.
 */
package co.belrabex.hyperkyc.ui.face.detector

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face

internal object FirstFaceAwait {
    suspend fun await(processor: FaceDetectionProcessor, image: InputImage): Face? {
        val detected = Tasks.await(processor.detector.value.process(image))
        return detected.firstOrNull()
    }
}
