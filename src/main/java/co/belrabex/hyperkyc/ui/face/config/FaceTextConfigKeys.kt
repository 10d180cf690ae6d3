/*
 * Groups the face flow's on-screen wording by screen: consent, instructions, capture, loader,
 * review, retake and errors. Most entries are TextConfigKey values that pair a key string with
 * English wording, and the rest are bare key strings kept as compile-time constants. Several bare
 * constants repeat a key already used by a TextConfigKey entry, so the same key can be reached
 * either way.
 */
package co.belrabex.hyperkyc.ui.face.config

import co.belrabex.hyperkyc.TextConfigKey

object FaceTextConfigKeys {
    // Consent screen
    val CONSENT_TITLE = TextConfigKey("consentTitle", "Facial Scan Biometric Data Consent")
    val CONSENT_DESCRIPTION = TextConfigKey(
        "consentDescription",
        "Please provide your consent for capturing your facial scan data and identifiers"
    )
    /**
     * The \n\n pairs split the text into an opening sentence and two numbered clauses, and the
     * literal parts are joined with + into one string.
     */
    val CONSENT_CHECKBOX_TEXT = TextConfigKey(
        "consentCheckboxText",
        "ExampleCo will collect, use, and store (\"Process\") your facial scan biometric data" +
                " (\"Biometric Data\") for the entity you are interacting with (\"Client\")." +
                " By clicking Accept, you confirm that you:\n\n" +
                "1. Have read and agreed to the ExampleCo Facial Scan Biometric Policy (\"Policy\"); and\n\n" +
                "2. Consent to ExampleCo to Process your Biometric Data and disclose it to its service" +
                " provider and the Client as per the Policy."
    )
    /**
     * This wording appears word for word inside CONSENT_CHECKBOX_TEXT.
     */
    val CONSENT_PRIVACY_POLICY_LINK_TEXT = TextConfigKey(
        "consentPrivacyPolicyLinkText",
        "ExampleCo Facial Scan Biometric Policy"
    )

    // Instructions screen
    val INSTRUCTIONS_TITLE = TextConfigKey("faceInstructions_title", "Take a Selfie")
    val INSTRUCTIONS_DESC = TextConfigKey(
        "faceInstructions_desc",
        "Please remove Spectacles, Hats and masks. A clearly visible face will get approved fast"
    )
    val INSTRUCTIONS_BUTTON = TextConfigKey("faceInstructions_button", "Proceed to Take Selfie")

    // Capture screen
    val CAPTURE_POSITION_FACE = TextConfigKey("faceCapture_faceNotFound", "Place your face within circle")
    /**
     * Bound to key faceCapture_faceFound, and its wording asks the user to capture rather than to
     * hold steady.
     */
    val CAPTURE_HOLD_STEADY = TextConfigKey("faceCapture_faceFound", "Capture Now")
    /**
     * Uses the same key string as AUTO_CAPTURE_STAY_STILL.
     */
    val CAPTURE_HOLD_STILL = TextConfigKey("faceAutoCapture_stayStill", "Please stay still")
    val CAPTURE_LOOK_STRAIGHT = TextConfigKey("faceCapture_lookStraight", "Please look straight")
    val CAPTURE_TOO_CLOSE = TextConfigKey("faceCapture_moveAway", "Move away from the phone")
    /**
     * The key faceCapture_moveCloser is paired with the shorter wording "Face too far".
     */
    val CAPTURE_TOO_FAR = TextConfigKey("faceCapture_moveCloser", "Face too far")
    /**
     * The wording is the same as ERROR_MULTIPLE_FACES, but the key is different.
     */
    val CAPTURE_MULTIPLE_FACES = TextConfigKey("faceCapture_multipleFaces", "Multiple faces detected")

    // Loader screen
    val CAPTURE_LOADER_TITLE = TextConfigKey("faceLoader_title", "Verifying...")
    /**
     * Uses the same key string as the LOADER_DESC constant.
     */
    val CAPTURE_LOADER_DESC = TextConfigKey("faceLoader_desc", "checking your selfie")

    // Auto capture screen
    val AUTO_CAPTURE_ACTION = TextConfigKey("faceAutoCapture_labelChange", "Great!")

    // Plain string keys
    const val CAPTURE_TITLE = "faceCapture_title"
    /**
     * These carry only key strings with no wording attached. Because they are const val, each use
     * is inlined at compile time.
     */
    const val CAPTURE_ALERT_TEXT = "faceCapture_alertText"
    const val CAPTURE_STAY_STILL = "faceCapture_stayStill"
    const val CAPTURE_DEVICE_WRONG_ORIENTATION = "faceCapture_deviceWrongOrientation"
    const val CAPTURE_FACE_NOT_PRESENT = "faceCapture_faceNotPresentInCapturedImage"
    const val AUTO_CAPTURE_STAY_STILL = "faceAutoCapture_stayStill"
    /**
     * Uses the same key as AUTO_CAPTURE_ACTION.
     */
    const val AUTO_CAPTURE_LABEL_CHANGE = "faceAutoCapture_labelChange"
    const val LOADER_DESC = "faceLoader_desc"

    // Review screen
    val REVIEW_TITLE = TextConfigKey("faceReview_title", "Review your selfie")
    val REVIEW_DESC = TextConfigKey(
        "faceReview_desc",
        "Ensure your selfie is clearly visible, well lit and not blurry"
    )
    val REVIEW_SUBMIT_BUTTON = TextConfigKey("faceReview_submitButton", "Submit Selfie")
    val REVIEW_RETAKE_BUTTON = TextConfigKey("faceReview_retakeButton", "Retake Selfie")

    // Retake screen
    val RETAKE_TITLE = TextConfigKey("faceRetake_title", "Oops, your selfie needs fixing")
    val RETAKE_BUTTON = TextConfigKey("faceRetake_button", "Retake")

    // Error messages
    val ERROR_FACE_NOT_DETECTED = TextConfigKey("faceNotDetectedError", "Face not detected")
    val ERROR_MULTIPLE_FACES = TextConfigKey("multipleFacesError", "Multiple faces detected")
    val ERROR_USER_INITIATED = TextConfigKey("userInitiatedRetake", "Let's try again")
}
