/*
 * Holds face-capture settings in one parcelable data class so the whole set can travel between
 * Android components inside a Bundle or Intent. Every property has a default, so callers name only
 * the options they change.
 */
package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code from primary-constructor properties only, so properties
 * declared in the class body are not written to the Parcel.
 */
@Parcelize
data class FaceConfig(
    val showConsent: Boolean = false,
    val retryIfFaceNotPresent: Boolean = false,
    val maxAttemptsForFaceNotPresent: Int = 3,
    val livenessOnMaxFaceNotPresent: Boolean = false,
    val shouldShowInstructionPage: Boolean = true,
    val shouldAutoCapture: Boolean = false,
    val shouldRecordVideo: Boolean = false,
    val fps: Int = 30,
    val numberOfFrames: Int = 50,
    val captureTimeout: Long? = null,
    val faceDetectorTimeout: Long? = null,
    val showAlertTextBox: Boolean = false,
    val showModuleBackButton: Boolean = true,
    val autoCaptureDuration: Int = 1500,
    val faceTiltAngle: Int = 15,
    var shouldCheckForFaceTilt: Boolean = false,
    var defaultCamera: String = CAMERA_FRONT,
    var zoomByDefault: Boolean = false,
    val showReviewScreen: Boolean = false,
    val overlayDuration: Long = 3000L,
    var enablePadding: Boolean? = false
) : Parcelable {
    /**
     * The two accepted values for defaultCamera.
     */
    companion object {
        const val CAMERA_FRONT = "front"
        const val CAMERA_BACK = "back"
    }

    /**
     * This is a computed getter with no backing field, so it is not parcelled and always reflects
     * the current defaultCamera. Only the exact string "back" yields true; "Back" or any other
     * value counts as front.
     */
    val isDefaultCameraBack get() = defaultCamera == CAMERA_BACK
}
