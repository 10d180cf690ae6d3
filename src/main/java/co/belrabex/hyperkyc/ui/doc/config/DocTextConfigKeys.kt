/*
 * Holds the text keys for the document capture flow: instructions, live capture hints, upload
 * errors, the verifying loader, review and retake, and location permission. Each TextConfigKey
 * pairs a key string with English wording. The key prefixes docInstructions_, docCapture_,
 * docUpload_, docLoader_, docReview_ and docRetake_ group the keys by screen, and the location
 * keys use docCapture_.
 */
package co.belrabex.hyperkyc.ui.doc.config

import co.belrabex.hyperkyc.TextConfigKey

/**
 * Kotlin initialises all these vals once, when the object is first accessed, and every caller
 * shares the same instances.
 */
internal object DocTextConfigKeys {

    // Instructions
    val INSTRUCTIONS_TITLE = TextConfigKey("docInstructions_title", "ID Capture Tips")
    val INSTRUCTIONS_SUBTITLE = TextConfigKey(
        "docInstructions_desc",
        "Click a clear photo without blur or glare"
    )
    val INSTRUCTIONS_BUTTON = TextConfigKey("docInstructions_button", "Proceed")
    val INSTRUCTIONS_UPLOAD_BUTTON = TextConfigKey(
        "docInstructions_uploadButton",
        "Upload from Gallery"
    )

    // Capture
    val CAPTURE_TITLE = TextConfigKey("docCapture_title", "Doc capture")
    val CAPTURE_DESC = TextConfigKey(
        "docCapture_desc",
        "Make sure your document is without any glare and is fully inside"
    )
    /**
     * CAPTURE_SUBTEXT and CAPTURE_FRONT_SUBTEXT have the same wording under different keys, so
     * editing one entry leaves the other as it is.
     */
    val CAPTURE_SUBTEXT = TextConfigKey("docCapture_subText", "Front Side")
    val CAPTURE_FRONT_SUBTEXT = TextConfigKey("docCapture_frontSubText", "Front Side")
    val CAPTURE_BACK_SUBTEXT = TextConfigKey("docCapture_backSubText", "Back Side")
    /**
     * SCANNING_BARCODE and BARCODE_SCANNED are the hint shown while aiming at the barcode and the
     * text shown once it has been read.
     */
    val SCANNING_BARCODE =
        TextConfigKey("docCapture_scanningBarcode", "Align with the barcode on card")
    val BARCODE_SCANNED =
        TextConfigKey("docCapture_barcodeScanned", "Barcode scanned successfully")
    /**
     * DOC_FOUND asks the user to hold still after the document is seen, and DOC_NOT_FOUND is shown
     * while it is missing.
     */
    val DOC_FOUND = TextConfigKey("docCapture_docFound", "Hold Still")
    val DOC_NOT_FOUND = TextConfigKey("docCapture_docNotFound", "Place your document inside")
    /**
     * The three positioning hints are for a card that is too far away, too close, or touching the
     * frame edges.
     */
    val MOVE_CLOSER =
        TextConfigKey("docCapture_moveCloser", "Move card closer to the camera")
    val MOVE_AWAY_FROM_CAMERA = TextConfigKey(
        "docCapture_moveAwayFromCamera",
        "Move card away from the camera"
    )
    val MOVE_AWAY_FROM_EDGE =
        TextConfigKey(
            "docCapture_moveAwayFromEdge",
            "Move card away from the edges"
        )

    /**
     * The loader keys have their own docLoader_ prefix, not docCapture_.
     */
    val DOC_LOADER_TITLE =
        TextConfigKey("docLoader_title", "Verifying...")
    val DOC_LOADER_DESC =
        TextConfigKey("docLoader_desc", "checking your ID")

    /**
     * The wording ends at "Capturing in" with no count inside it, so the seconds remaining are not
     * part of this string.
     */
    val AUTO_CAPTURE_WAIT = TextConfigKey("docCapture_autoCaptureWait", "Capturing in")
    val AUTO_CAPTURE_ERROR =
        TextConfigKey(
            "docCapture_autoCaptureError",
            "Please make sure the document is properly visible"
        )
    val UPLOAD_PASSWORD_PROTECTED_ERROR =
        TextConfigKey(
            "docUpload_passwordProtectedError",
            "Attached file is password protected. Please attach non-password protected file"
        )
    val UPLOAD_ALLOWED_FILE_TYPE_ERROR =
        TextConfigKey("docUpload_allowedFileTypeError", "File type not supported for upload")
    /**
     * The key string reads noSupportedAppTypeError and does not follow the property name, so
     * renaming one does not rename the other.
     */
    val UPLOAD_NO_SUPPORTED_APP_ERROR =
        TextConfigKey("docUpload_noSupportedAppTypeError", "No supported app for upload")
    val UPLOAD_READ_FILE_ERROR =
        TextConfigKey("docUpload_readFileError", "Problem reading the file, please try again")

    // Review
    val REVIEW_TITLE = TextConfigKey("docReview_title", "Review Your Document")
    val REVIEW_DESC = TextConfigKey(
        "docReview_desc",
        "Make sure the lighting is good and letters are clearly visible."
    )
    val REVIEW_RETAKE_BUTTON = TextConfigKey("docReview_retakeButton", "Retake")
    /**
     * The key ends in usePhotoButton while the property is REVIEW_CONTINUE_BUTTON.
     */
    val REVIEW_CONTINUE_BUTTON = TextConfigKey("docReview_usePhotoButton", "Use This Document")
    /**
     * The retake screen has its own docRetake_ keys, separate from REVIEW_RETAKE_BUTTON, although
     * both buttons say "Retake".
     */
    val RETAKE_TITLE = TextConfigKey("docRetake_title", "Try Again")
    val RETAKE_BUTTON = TextConfigKey("docRetake_button", "Retake")

    // Location permission
    val LOCATION_PERMISSION_TITLE = TextConfigKey(
        "docCapture_locationAccessTitle",
        "Not able to access Location"
    )
    val LOCATION_PERMISSION_DESC = TextConfigKey(
        "docCapture_locationAccessDesc",
        "Location access is required for the flow. Please grant the access"
    )
    val LOCATION_PERMISSION_SETTINGS_BUTTON = TextConfigKey(
        "docCapture_locationAccessSettingsButton",
        "Allow Location Access"
    )
    val LOCATION_PERMISSION_CANCEL_BUTTON =
        TextConfigKey("docCapture_locationAccessCancelButton", "Cancel")
    val LOCATION_PERMISSION_ERROR = TextConfigKey(
        "docCapture_locationAccessError",
        "Location access denied"
    )
}
