package co.belrabex.hyperkyc

/** Kind of a document camera failure: the camera did not start, or taking the photo failed. */
internal enum class CaptureErrorType { CAMERA_START_FAILED, CAPTURE_FAILED }
