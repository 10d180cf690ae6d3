/*
 * Shrinks a camera crop rectangle around its centre by a zoom factor, snaps it to even coordinates
 * and applies it as the Camera2 SCALER_CROP_REGION option through the runner's camera view. The
 * result is logged at debug level first. Exceptions while building or applying the option are
 * logged at error level and sent as an event on the runner's scope.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Build
import androidx.camera.camera2.interop.CaptureRequestOptions
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

class ApplyScalerCropRegion(
    private val runner: CameraProbeRunner,
    private val scope: CoroutineScope,
    private val cropRegion: Rect,
    private val zoomFactor: Float
) {
    operator fun invoke() {
        // calculate new crop region, every edge snapped to an even coordinate
        val croppedWidth = (cropRegion.width() / zoomFactor).roundToInt()
        val croppedHeight = (cropRegion.height() / zoomFactor).roundToInt()
        val cx = cropRegion.centerX()
        val cy = cropRegion.centerY()
        val deltaX = croppedWidth / 2
        val deltaY = croppedHeight / 2
        // Clearing bit zero rounds down to an even value, so 751 becomes 750 and -3 becomes -4.
        // Right and bottom are snapped separately, so an odd croppedWidth or croppedHeight loses
        // one pixel in the final rect.
        val left = (cx - deltaX) and 1.inv()
        val top = (cy - deltaY) and 1.inv()
        val rect = Rect(
            left,
            top,
            (left + croppedWidth) and 1.inv(),
            (top + croppedHeight) and 1.inv()
        )
        val debugLogger = HyperLogger.getInstance()
        MessageLogUtil.logMessage(
            StringBuilder().append(logTag()).append(" - "),
            "CameraProbeRunner4173588b74507942a1995a912c11fcc3fea296c239e66a90239dba47731580da" +
                    rect.width() + "2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881" +
                    rect.height() + "f6d6a8c7406f080a55a97dc2cfa7603fa40dfdb34d0555b71198c1c4e01e9790" +
                    zoomFactor + "cd0c19496ed852b47183162959c4c94cd79594f2b1ec9d9db193387492bbd5da",
            " ",
            debugLogger,
            HyperLogger.Level.DEBUG
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = appPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
        }
        // A null camera2Control makes this a silent no-op with no log or event; only thrown
        // exceptions reach onFailure.
        runCatching {
            val captureRequestOptions = CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.SCALER_CROP_REGION, rect)
                .build()
            runner.cameraView.camera2Control?.setCaptureRequestOptions(captureRequestOptions)
        }.onFailure {
            val errorLogger = HyperLogger.getInstance()
            LogUtil.logMessage(
                StringBuilder().append(logTag())
                    .append(" - CameraProbeRunner48d7d8d4a0fe986e0a11a8f59f2830cca8062f7447416e6140f033bbe3d81022 "),
                it.localizedMessage?.let { message -> "\n$message" } ?: "",
                errorLogger,
                HyperLogger.Level.ERROR
            )
            // the skip flag is only read here; the package check below decides alone
            FeatureFlags.lazyFalse
            val packageName = appPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
            sendEvent(runner.scope, "apply scaler crop failed", mapOf("errorMessage" to it.message))
        }
    }

    // tag from the calling class, cut to 23 characters below API 26
    private fun logTag(): String {
        // Uses the simple class name of the first stack element, else the scope's canonical class
        // name, else "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName ?: "N/A"
        // Every match is removed, not only the first one found.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    // package name of the running application, empty when it cannot be resolved
    private fun appPackageName(): String = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
            .invoke(null) as Application).packageName
    }.getOrDefault("")

}
