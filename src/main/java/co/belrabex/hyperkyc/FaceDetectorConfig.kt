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
)
