package co.belrabex.hyperkyc

/** Why a document is to be taken again: the local card re-check failed, or the OCR server asked. */
internal enum class RetakeReason { USER_INITIATED, OCR_RETAKE }
