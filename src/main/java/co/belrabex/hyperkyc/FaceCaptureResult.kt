package co.belrabex.hyperkyc

import com.google.mlkit.vision.face.Face

/**
 * Captured selfie result.
 */
internal data class FaceCaptureResult(
    val face: Face?,
    val frames: FrameExtractorResult,
    val fullImagePath: String,
    val croppedFacePath: String?,
    val videoPath: String?,
    val attemptsCount: Int,
    val latitude: Double?,
    val longitude: Double?,
    val faceCoords: List<Float>?,
    val captureData: Map<String, Any?>,
    val isFacePresent: Boolean,
    val isFaceStraight: Boolean?,
    val isBackCamera: Boolean?,
    val cameraLevel: String?,
    val capturedTimestamp: Long,
    val compressionTimeMs: Long
)
