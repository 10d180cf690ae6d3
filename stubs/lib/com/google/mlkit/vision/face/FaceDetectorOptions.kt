// Stand-in for ML Kit face detection's FaceDetectorOptions (com.google.mlkit:face-detection is
// served by no registry here): the builder setters and constants the SDK uses. Landmark and
// classification modes are accepted but nothing is computed for them; accurate mode samples the
// image on a finer grid than fast mode; minFaceSize is the smallest face width / image width.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    internal val performanceMode: Int,
    internal val minFaceSize: Float,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { }
        fun setClassificationMode(mode: Int) = apply { }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(performanceMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
    }
}
