package co.belrabex.hyperkyc

/** A selfie capture that could not be turned into a saved image. */
internal class CaptureException(message: String?, cause: Throwable?) : Exception(message, cause)
