/*
 * Cuts the detected face out of a source bitmap, writes it as a file under the app's files
 * directory and returns that File, or null. The face bounds are widened by
 * FaceCropper.expandFaceBounds, with padding only when the face config's enablePadding is exactly
 * true, then cropped, saved with default CaptureOptions and recycled. A null crop or any thrown
 * error is logged at ERROR level through HyperLogger and ends in null. Each message is prefixed by
 * the tag that logTag builds.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.face.Face
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Crops the detected face from [sourceBitmap] and saves it to the app's files directory.
 * Returns the saved file, or null if no face was given, the crop fails or an error is thrown.
 */
internal class FaceCropTask2(
    private val sourceBitmap: Bitmap,
    private val writer: ExifData,
    private val config: FaceCheckDataBuilder,
    private val face: Face?,
) {

    suspend fun run(scope: CoroutineScope): File? {
        // A null face ends the task at once with null, before any cropping or logging.
        val detectedFace = face ?: return null
        return try {
            val croppedBitmap = FaceCropper.cropBitmap(
                sourceBitmap = sourceBitmap,
                bounds = FaceCropper.expandFaceBounds(detectedFace, config.faceConfig.enablePadding == true)
            )
            if (croppedBitmap != null) {
                // The save result is cast to a nullable String path and wrapped in a File, so a
                // null path gives a null result. The file name carries the current time in
                // milliseconds.
                val saved = (croppedBitmap.saveBitmap(
                    CaptureOptions(),
                    AppContext.appCtx.filesDir,
                    "FD_crop_${System.currentTimeMillis()}",
                ) as String?)?.let(::File)
                // The crop is recycled whether or not the save returned a path, while sourceBitmap
                // is left untouched for the caller.
                croppedBitmap.recycle()
                saved
            } else {
                val message = StringBuilder()
                    .append(logTag(scope))
                    .append(
                        " - f0357356bdceae04ed1ad4a1526ff6f753377922a508ea71a93d87c48ed422f2 ",
                    )
                    .toString()
                HyperLogger.getInstance().log(HyperLogger.Level.ERROR, message)
                // The flag is read here but its value is not used.
                FeatureFlags.lazyFalse
                // A failure in any reflective step gives an empty package name instead of an
                // exception.
                val packageName = runCatching {
                    val application = Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication")
                        .invoke(null) as Application
                    application.packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(scope)
                }
                null
            }
        } catch (throwable: Throwable) {
            // Any Throwable, not only an Exception, from expanding, cropping or saving lands here.
            // Its localized message is appended on a new line only when it is not null, and the
            // task returns null.
            val message = StringBuilder()
                .append(logTag(scope))
                .append(" - ecca2d5797137a72885266630445d42759f495a0f69d436d6a36c41013f627b9 ")
                .append(
                    throwable.localizedMessage
                        ?.let { detail -> "\n$detail" }
                        .orEmpty(),
                )
                .toString()
            HyperLogger.getInstance().log(HyperLogger.Level.ERROR, message)
            // The flag is read here but its value is not used.
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag(scope)
                throwable.localizedMessage?.let { detail -> "\n$detail" }
            }
            null
        }
    }

    private fun logTag(scope: CoroutineScope): String {
        // The first frame of a new Throwable belongs to this method, so the tag is normally this
        // class's simple name. The scope's canonical class name, and then N/A, are used only when
        // no frame or class name is available.
        val stackTraceElement = Throwable().stackTrace.firstOrNull()
        var tag = stackTraceElement
            ?.className
            ?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        // Any part of the tag that matches ClassNamePatterns.anonymousClass is removed.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // The tag is cut to its first 23 characters only below Android O, so a 30-character tag
        // keeps characters 0 to 22.
        if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
