/*
 * Models each stage of face capture as a sealed state type, and each state reports through hasView
 * whether it needs a screen. Failed and Successful carry the capture error or result and are also
 * SdkMarker. RequestPermission and Initializing show no view. Consent, Instructions, Capture,
 * Review and Retake hold the texts and image path their screens draw.
 */
package co.belrabex.hyperkyc.ui.face.models

import co.belrabex.hyperkyc.ApiError
import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.FaceCaptureResult
import co.belrabex.hyperkyc.SdkMarker
import co.belrabex.hyperkyc.ViewStateHolder

/**
 * States of the face capture module.
 */
internal sealed class FaceModuleState : ViewStateHolder {
    /**
     * stateId is the runtime class's simple name, so every instance of a subclass shares one id
     * whatever its fields; two Review states with different imagePath both give "Review".
     */
    override val stateId: String get() = this::class.java.simpleName

    /** Capture failed */
    data class Failed(val error: CaptureError) : FaceModuleState(), SdkMarker {
        override fun hasView(): Boolean = false
    }

    /** Capture successful */
    data class Successful(val result: FaceCaptureResult) : FaceModuleState(), SdkMarker {
        override fun hasView(): Boolean = false
    }

    /** Requesting camera permission */
    data class RequestPermission(val nonce: Int = 0) : FaceModuleState() {
        /**
         * Data class equality includes nonce, so a new nonce makes a repeated permission request a
         * distinct value.
         */
        override fun hasView(): Boolean = false
    }

    /** Module initializing */
    object Initializing : FaceModuleState() {
        override fun hasView(): Boolean = false
    }

    /** Requesting user consent */
    data class Consent(
        val title: String,
        val description: String,
        val consentText: String,
        val privacyPolicyLinkText: String
    ) : FaceModuleState() {
        override fun hasView(): Boolean = true
    }

    /** Showing instructions */
    data class Instructions(
        val title: String,
        val subtitle: String,
        val buttonText: String,
    ) : FaceModuleState() {
        override fun hasView(): Boolean = true
    }

    /** Camera capture in progress */
    object Capture : FaceModuleState() {
        override fun hasView(): Boolean = true
    }

    /** Showing captured image for review */
    data class Review(
        val title: String,
        val description: String,
        val submitButtonText: String,
        val retakeButtonText: String,
        val imagePath: String
    ) : FaceModuleState() {
        override fun hasView(): Boolean = true
    }

    /** Asking the user to retake the capture */
    data class Retake(
        val title: String,
        val retakeButtonText: String,
        val reason: ApiError,
        val imagePath: String,
        val errorMessages: List<String> = emptyList(),
        val attemptNumber: Int,
        val maxAttempts: Int
    ) : FaceModuleState() {
        /**
         * errorMessages defaults to an empty list, and attemptNumber and maxAttempts are stored as
         * given.
         */
        override fun hasView(): Boolean = true
    }
}
