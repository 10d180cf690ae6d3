/*
 * Defines KYC failures as IOException subclasses that carry a fixed errorCode: 104 for network
 * failures, 112 for client errors, and 111 for server, HTTP status and parse failures.
 */
package co.belrabex.hyperkyc

import java.io.IOException

/**
 * Base exception for KYC errors; each subclass carries an [errorCode].
 */
sealed class KycException(
    message: String,
    val errorCode: Int,
    cause: Throwable? = null
) : IOException(message, cause) {

    class NetworkException(
        message: String,
        cause: Throwable? = null
    ) : KycException(message, 104, cause)

    /**
     * The status is kept in code and also prefixed to the message, so code 500 with message "oops"
     * gives "HTTP 500: oops".
     */
    class HttpStatusException(
        val code: Int,
        message: String
    ) : KycException("HTTP $code: $message", 111)

    class ServerException(
        message: String,
        cause: Throwable? = null
    ) : KycException(message, 111, cause)

    class ClientError(
        message: String,
        cause: Throwable? = null
    ) : KycException(message, 112, cause)

    class ParseException(
        message: String,
        cause: Throwable? = null
    ) : KycException(message, 111, cause)
}
