/*
 * Exception that carries a message and an optional underlying cause.
 */
package co.belrabex.hyperkyc

class HyperKycException(message: String, cause: Throwable?) : Exception(message, cause)
