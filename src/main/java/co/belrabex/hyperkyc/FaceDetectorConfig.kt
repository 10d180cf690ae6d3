package co.belrabex.hyperkyc

import android.graphics.RectF

/**
 * Tilt and centering checks stay off unless enabled; front camera assumed.
 */
data class FaceDetectorConfig(
    val targetRect: RectF,
    val checkFaceTilt: Boolean = false,
    val faceTiltAngle: Int = 15,
    val checkFaceCenter: Boolean = false,
    val isBackCamera: Boolean = false
) {
    /** The back camera sees the face smaller, so it gets the accurate detector with landmarks. */
    fun useAccurateDetection(): Boolean = isBackCamera
}
