/*
 * Suspends on a face detection task through awaitResult, brought into scope by
 * FaceDetectionProcessor, and returns the detected faces or the failure as a Result.
 */
package co.belrabex.hyperkyc.ui.face.detector

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.face.Face

internal class FaceDetectionRunner(
    private val task: Task<List<Face>>
) {

    suspend fun run(): Result<List<Face>> {
        return with(FaceDetectionProcessor) { task.awaitResult() }
    }
}
