/*
 * Lambda that configures and returns an ML Kit face detector tuned for speed over accuracy.
 */
package co.belrabex.hyperkyc

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Landmarks and classification are turned off, and faces narrower than 0.2 of the image width are
 * ignored.
 */
internal val FaceDetectorProvider = {
    val options = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .setMinFaceSize(0.2f)
        .build()

    FaceDetection.getClient(options)
}
