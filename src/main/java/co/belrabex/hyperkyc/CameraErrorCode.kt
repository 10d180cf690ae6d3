package co.belrabex.hyperkyc

/** Kind of camera failure reported with a numeric error code. */
enum class CameraErrorCode { CAMERA_START_FAILED }
