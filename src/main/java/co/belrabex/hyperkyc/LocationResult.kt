/*
 * Result of a location request: a location with its provider and source, or an error code and
 * message.
 */
package co.belrabex.hyperkyc

import android.location.Location

sealed class LocationResult {
    data class Success(
        val location: Location,
        val provider: String,
        val source: String,
    ) : LocationResult()

    data class Error(
        val code: Int,
        val message: String,
    ) : LocationResult()
}
