// Stand-in for ML Kit face detection's Face (com.google.mlkit:face-detection is served by no
// registry here): only the members the SDK reads. Values are computed by FaceDetection.kt's rule.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
)
