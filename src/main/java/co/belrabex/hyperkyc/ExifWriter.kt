package co.belrabex.hyperkyc

import android.app.Application
import android.location.Location
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import co.belrabex.hyperlogger.HyperLogger
import java.io.File
import kotlin.math.abs
import kotlin.math.floor
import org.koin.core.Koin
import org.koin.core.component.inject

/**
 * Stamps an SDK identification comment and optional location into exif attributes, then writes
 * them to an image file.
 */
internal object ExifWriter : KoinComponentHolder {

    private val koinSdkConfig by inject<FeatureConfig>()
    // region exif tags we support editing
    private val gpsTagSet = setOf(
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_USER_COMMENT
    )
    private val supportedTagSet = listOf(
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_USER_COMMENT
    )

    private val tagsToClear = setOf(
        ExifInterface.TAG_ORIENTATION
    )

    override fun getKoin(): Koin = KoinInstance.koin

    fun addLocation(exifData: ExifData, location: Location?): ExifData {
        logDebug("c29c9d16a47284c1c275df5b8c9f3f2e8319268edc284f5c93de7c3839ecaca3$location")
        // Works on a copy, so the caller's ExifData is left unchanged.
        val attribs = exifData.attributes.toMutableMap()
        val appId = koinSdkConfig.hyperKycConfig.appId ?: ""
        val transId = koinSdkConfig.hyperKycConfig.transactionId.takeIf { it.isNotBlank() }
        val sdkVersion = "hvsdk_android_3.4.0"
        // For example, appId "abc" and transaction "t1" give "hvsdk_android_3.4.0_abc_t1". A blank
        // transaction id adds nothing, and a null appId leaves a trailing underscore.
        val userComment = buildString {
            append(sdkVersion)
            append("_").append(appId)
            transId?.let { append("_").append(it) }
        }
        attribs[ExifInterface.TAG_USER_COMMENT] = userComment

        // With no location, any gps values already in exifData stay as they are.
        if (location != null) {
            attribs[ExifInterface.TAG_GPS_LATITUDE] = formatCoordinate(location.latitude)
            attribs[ExifInterface.TAG_GPS_LONGITUDE] = formatCoordinate(location.longitude)
            val latitude = location.latitude
            logDebug("4d7bb18a9e58b5781cc20b731c2b58af0a7bf04227fb99ab6434947d8cbe2184$latitude")
            // Zero counts as north (and east below), since the coordinate strings carry no sign.
            attribs[ExifInterface.TAG_GPS_LATITUDE_REF] =
                if (latitude >= 0) "N" else "S"
            val longitude = location.longitude
            logDebug("c5392284ca03d1c5d9d08f3c3f6310a3eef04011a7ec3a7a4489554ba9f0ce12$longitude")
            attribs[ExifInterface.TAG_GPS_LONGITUDE_REF] =
                if (longitude >= 0) "E" else "W"
        }

        return ExifData(attribs)
    }

    /**
     * Write the supplied exif meta-data to file.
     *
     * Clears the orientation tag, writes every non-gps attribute that has a
     * value, then writes the gps tags (a missing value clears the tag) and
     * saves the attributes back to @param destination.
     *
     * @param exifData the exif meta-data we support editing
     * @param destination the image file to update
     */
    fun writeToFile(exifData: ExifData, destination: File) {

        logDebug("cf6a1d94146f0daf7418923f28a98570db65729e9efda1971d232118b4d2b54d${destination.path}")

        // Any failure to read, edit or save the file is logged and swallowed, so the caller gets
        // no error.
        runCatching {

            // Read the destination file into exif interface
            val exif = ExifInterface(destination.path)

            // Clear the tags we don't keep
            tagsToClear.forEach { tag -> exif.setAttribute(tag, null) }

            // Set all non-gps tags that have a value
            exifData.attributes
                .filterKeys { tag -> tag !in gpsTagSet }
                .filterValues { value -> value != null }
                .forEach { (tag, value) -> exif.setAttribute(tag, value?.toString()) }

            // Explicitly set our gps tags; clear any left out
            gpsTagSet.forEach { tag -> exif.setAttribute(tag, exifData.attributes[tag]?.toString()) }

            // Save the attributes back to the file
            exif.saveAttributes()

        }.onFailure { e ->
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
                .append(callerTag())
                .append(" - fbdb7ffb9a0c4bc0cb438c27544bdb1f9fb4dc0f444f3f2da37cfab7291c5ac1 ")
            LogUtil.logMessage(
                builder,
                e.localizedMessage?.let { "\n$it" } ?: "",
                logger,
                HyperLogger.Level.ERROR
            )
            FeatureFlags.lazyFalse
            val packageName = initialPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
            }
        }
    }

    /**
     * Formats coordinates for use in EXIF meta-data.
     *
     * @param coord latitude or longitude
     * @return formatted string for use in EXIF meta-data
     */
    private fun formatCoordinate(coord: Double): String {
        logDebug("5d758ccb08a6612bba84507e8c2b00f7e339cdaf33cec292588789e114c7fd40$coord")

        // Formatted as DD/1,MM/1,SSSS/1000 with seconds in thousandths
        val absolute = abs(coord)
        val degrees = floor(absolute).toInt()
        val fraction = absolute - degrees
        val minutes = floor(fraction * 60).toInt()
        // Sign is dropped because the hemisphere goes in the ref tags. For -33.8568: 33 degrees,
        // floor(0.8568 * 60) = 51 minutes, and (0.8568 - 0.85) * 3,600,000 = 24480, giving
        // "33/1,51/1,24480/1000". The result is truncated, not rounded.
        val seconds = ((fraction - minutes / 60.0) * 3600 * 1000).toInt()
        return "$degrees/1," +
                "$minutes/1," +
                "$seconds/1000"
    }

    // Writes a debug line prefixed with the caller's tag
    private fun logDebug(message: String) {
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder().append(callerTag()).append(" - ")
        MessageLogUtil.logMessage(builder, message, " ", logger, HyperLogger.Level.DEBUG)
        if (!FeatureFlags.lazyFalse) {
            val packageName = initialPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
            }
        }
    }

    // Simple name of the calling class, cleaned up and limited to 23 chars before API 26
    private fun callerTag(): String {
        // Falls back to this object's name, then "N/A", when no caller frame is found.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: ExifWriter::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Before API 26, Android log tags were limited to 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    // Package name of the host application, or empty when it can't be resolved
    private fun initialPackageName(): String =
        runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
}
