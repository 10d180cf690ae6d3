package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperdocdetect.carddetectorservice.HVTfliteHelper
import co.belrabex.hyperdocdetect.carddetectorservice.models.HVCardDetectorInput
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

// ── Document capture ───────────────────────────────────────────────────────────

/**
 * Handles the document-capture flow after a camera frame is taken:
 *  1. Builds location EXIF data from the captor's current location.
 *  2. Crops the [frame] bitmap.
 *  3. Runs a TFLite card-detection check when the captor has a source;
 *     the result is stored as [DocCaptureResult.isDocPresent].
 *  4. Saves the bitmap with the EXIF data to the app's files directory.
 */
internal class DocumentCaptureLambda(
    private val captor: BitmapCropper,
    private val frame: CameraCapture,
) {
    /**
     * Throws only if the files directory is missing or the save fails; card-detection failures are
     * caught and never throw.
     */
    suspend operator fun invoke(scope: CoroutineScope): DocCaptureResult {
        // 1. Log whether a crop rect is set
        HyperLogger.getInstance().log(
            HyperLogger.Level.DEBUG,
            "${logTag(scope.javaClass.canonicalName)} - " +
                "9b80de9f89bc35452d75a4b619d1175eba88b30396be75bc642778360b1f4a66${captor.cropRect != null} "
        )
        logLocally(scope.javaClass.canonicalName, skipWhenDisabled = true)

        // 2. Add location EXIF
        val exif = ExifWriter.addLocation(
            ExifData(),
            captor.locationProvider.location
        )

        // 3. Crop
        val cropped = captor.crop(frame)

        // 4. Optional card detection
        val isCardValid = if (captor.source == null) {
            // Without a source, no detection runs and the frame always counts as a valid card.
            true // skip check when there is no source
        } else {
            // Any Throwable from detection, including Errors, yields an invalid card instead of
            // aborting the capture.
            try {
                val detectInput = HVCardDetectorInput(cropped)
                val tfliteResult = HVTfliteHelper.getInstance().detectCard(detectInput)
                // Any non-null detector result counts as a card, whatever it contains.
                tfliteResult != null
            } catch (e: Throwable) {
                val fallbackName = CardDetectionProcessor::class.java.canonicalName
                HyperLogger.getInstance().log(
                    HyperLogger.Level.ERROR,
                    "${logTag(fallbackName)} - " +
                        "309e309bbdbb0a9b70e994d6bbb6eabd09edc34b507be416ffdd07fe0d5d24fd " +
                        (e.localizedMessage?.let { "\n$it" } ?: "")
                )
                // With skipWhenDisabled false, this error path goes on even when FeatureFlags.lazyFalse
                // is set.
                logLocally(fallbackName, skipWhenDisabled = false)
                false
            }
        }

        HyperLogger.getInstance().log(
            HyperLogger.Level.DEBUG,
            "${logTag(scope.javaClass.canonicalName)} - " +
                "276c4ccdc0f9b4cecb168c8d71a0ccb8622f668ff8e1b1706a61aef50f9e20bb$isCardValid "
        )
        logLocally(scope.javaClass.canonicalName, skipWhenDisabled = true)

        // 5. Save to app internal storage
        val filesDir = AppContext.appCtx.filesDir
            ?: error("SDKSession.filesDir is null - was HKConfigLoadingActivity.loadSDKSession() called?")
        // A null from saveBitmap becomes HyperKycException, and the crop and detection results are
        // dropped.
        val savedFile = cropped.saveBitmap(exif, filesDir, fileName = "doc_capture")
            ?: throw HyperKycException("Failed to save image file", null)

        // Location is read again here, so these coordinates may differ from the EXIF ones if the
        // provider's location changed.
        return DocCaptureResult(
            imagePath = savedFile.absolutePath,
            isDocPresent = isCardValid,
            latitude = captor.locationProvider.location?.latitude,
            longitude = captor.locationProvider.location?.longitude,
        )
    }
}

/**
 * Builds a log tag from the calling class name, falling back to [fallbackName]
 * and then "N/A"; anonymous-class suffixes are stripped and the tag is cut to
 * 23 characters before API 26.
 */
private fun logTag(fallbackName: String?): String {
    // The top frame is normally this function's own, so the fallbacks apply only when no frames
    // are recorded.
    var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
        ?: fallbackName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Before API 26, Android rejects tags over 23 characters, so a 30-character tag keeps its
    // first 23.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

/** Package name of the running application, or "" when it can't be read. */
private fun appPackageName(): String = runCatching {
    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
        .invoke(null) as Application).packageName
}.getOrDefault("")

/** Local logging check for SDK packages; the tag is computed but not written anywhere. */
private fun logLocally(fallbackName: String?, skipWhenDisabled: Boolean) {
    val disabled = FeatureFlags.lazyFalse
    if (skipWhenDisabled && disabled) return
    val packageName = appPackageName()
    // appPackageName returns "" on failure, so the tag is not built.
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        logTag(fallbackName)
    }
}
