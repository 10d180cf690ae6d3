/*
 * Serializes an Android Location into a JSON string holding a coords object and the fix's
 * millisecond timestamp. JSONObject.NULL is written for each optional field the fix lacks, so
 * every key is always present.
 */
package co.belrabex.hyperkyc

import android.location.Location
import android.os.Build
import org.json.JSONObject

fun locationToJson(location: Location): String {
    // verticalAccuracyMeters only exists on API 26+.
    val altitudeAccuracyMeters: Double? =
        if (location.hasAltitude() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            location.hasVerticalAccuracy()) {
            // Vertical accuracy is reported only when altitude is also present, so
            // altitudeAccuracy stays null whenever altitude is missing.
            location.verticalAccuracyMeters.toDouble()
        } else null

    val coords = JSONObject().apply {
        put("latitude", location.latitude)
        put("longitude", location.longitude)
        put("accuracy", location.accuracy)
        put("altitude", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
        put("altitudeAccuracy", altitudeAccuracyMeters ?: JSONObject.NULL)
        // Bearing and speed are widened from float to double before they are stored.
        put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
        put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
    }
    return JSONObject().apply {
        put("coords", coords)
        put("timestamp", location.time)
    }.toString()
}
