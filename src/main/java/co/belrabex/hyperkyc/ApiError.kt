package co.belrabex.hyperkyc

/** Why a selfie has to be retaken; each reason has its default retake text. */
enum class ApiError { FACE_NOT_DETECTED, MULTIPLE_FACES, USER_INITIATED }
