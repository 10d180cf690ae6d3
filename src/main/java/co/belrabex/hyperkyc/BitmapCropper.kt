/*
 * Crops a camera frame to a rectangle given in overlay coordinates. The frame is first rotated by
 * its stated rotation. A uniform scale and centering offsets then map the overlay rectangle into
 * bitmap pixels, and the result is clamped to the bitmap. Every step that cannot produce a valid
 * crop, including a failing createBitmap, returns the rotated bitmap instead of throwing. Debug
 * messages go through LogHelper.logWithStatus, and logcatFallback runs only when that call returns
 * false.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.inject

/**
 * targetWidth and targetHeight are the overlay size that cropRect is measured in; a null or empty
 * cropRect disables cropping.
 */
internal class BitmapCropper(
    private val targetWidth: Int,
    private val targetHeight: Int,
    internal val cropRect: RectF?,
    internal val source: CardDetectionProcessor?
) : KoinComponentHolder {
    /** Where the capture is stamped: the session's last known location. */
    internal val locationProvider: FeatureConfig by inject()

    /**
     * Runs the same work as crop on Dispatchers.IO, so callers on the main thread are not blocked
     * by rotation and bitmap copying.
     */
    suspend fun cropInBackground(frame: CameraCapture): Bitmap {
        return withContext(Dispatchers.IO) {
            crop(frame)
        }
    }

    /**
     * Supplies the Koin instance that inject() uses to resolve locationProvider lazily.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    fun crop(frame: CameraCapture): Bitmap {
        logDebug(StringBuilder(), logTag(), " - c51092411e713656fefc4f700eb9cbfc55caf663501fd5b2c87fd513b6d1a053 ")
        // Rotation happens before any cropping, so cropRect is mapped onto the rotated width and
        // height.
        val rawBitmap = if (frame.rotation != 0) {
            frame.bitmap.rotateBitmap(frame.rotation.toFloat())
        } else {
            frame.bitmap
        }
        val finalCrop = cropRect
        val overlayWidth = targetWidth
        val overlayHeight = targetHeight
        // RectF.isEmpty is true when left >= right or top >= bottom, so inverted or zero-size
        // rectangles skip cropping.
        return if (finalCrop != null && !finalCrop.isEmpty) {
            // Guards the divisions below against a zero or negative overlay size.
            if (overlayWidth > 0 && overlayHeight > 0) {
                val imageWidth = rawBitmap.width.toFloat()
                val imageHeight = rawBitmap.height.toFloat()
                val imageSizeW = imageWidth
                val imageSizeH = imageHeight
                // CenterCrop scaling: uniform scale so the image fills the overlay
                val centerCropScale = minOf(
                    imageSizeW / overlayWidth,
                    imageSizeH / overlayHeight
                )
                // Example: a 1000x2000 bitmap and a 500x500 overlay give scales 2 and 4, so the
                // scale is 2, offsetX is (1000 - 1000) / 2 = 0 and offsetY is (2000 - 1000) / 2 =
                // 500.
                val offsetX = (imageSizeW - overlayWidth * centerCropScale) / 2f
                val offsetY = (imageSizeH - overlayHeight * centerCropScale) / 2f

                val rect = finalCrop

                // Convert overlay-space coordinates to image-space bitmap pixels
                val left = ((rect.left * centerCropScale + offsetX)).toInt().coerceIn(0, rawBitmap.width)
                // Continuing the example, an overlay top of 100 maps to 100 * 2 + 500 = 700. toInt
                // truncates toward zero, and coerceIn keeps each edge within 0..bitmap size.
                val top = ((rect.top * centerCropScale + offsetY)).toInt().coerceIn(0, rawBitmap.height)
                val right = ((rect.right * centerCropScale + offsetX)).toInt().coerceIn(0, rawBitmap.width)
                val bottom = ((rect.bottom * centerCropScale + offsetY)).toInt().coerceIn(0, rawBitmap.height)

                // After clamping, a rectangle lying wholly outside the bitmap collapses to zero
                // width or height, which the next check rejects.
                val width = right - left
                val height = bottom - top

                if (width > 0 && height > 0) {
                    logDebug(
                        StringBuilder().append(logTag()).append(" - "),
                        "a1a6e8cdebf661de0407064fdefdafca9a9459c48fff3941bcd501ecb944396f${left}d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7${top}d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7${left + width}d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7${top + height}5e66dd4698fe97f52d5b2a7a3e12d6a2d2d90a04ad330be48ee4f6e4e5538ab4${rawBitmap.width}2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881${rawBitmap.height}",
                        " "
                    ) {
                        rawBitmap.width
                        rawBitmap.height
                    }
                    // Any exception thrown inside this block, including from createBitmap, is
                    // logged by onFailure and replaced by the uncropped rawBitmap.
                    runCatching {
                        HyperLogger.getInstance().log(
                            Level.DEBUG,
                            StringBuilder().append(logTag())
                                .append(" - 71b1a8fa0c216f17bd4885da7b2aead4553710d5190d71316e9d22b586080eae ")
                                .toString()
                        )
                        if (!FeatureFlags.lazyFalse) {
                            logcatFallback()
                        }
                        // The result shares no bounds with rawBitmap: left + width and top +
                        // height are at most the bitmap's width and height because of the clamping
                        // above.
                        Bitmap.createBitmap(rawBitmap, left, top, width, height)
                    }
                        .onFailure { e ->
                            logDebug(
                                StringBuilder().append(logTag()).append(" - "),
                                "ef4b7523e9106579aee9fea07ec71eaf2ea484ff7dee4a201ab0f429e7e4c0c6${e.message}4431a2d04fc24ee8ee11787b09298eef18377a8f65217e0650bc05d4b9f2e794",
                                " "
                            ) {
                                e.message
                            }
                        }
                        .getOrDefault(rawBitmap)
                } else {
                    logDebug(
                        StringBuilder().append(logTag()).append(" - "),
                        "5355b8c2f7918f2b7a69aab543bd1739cfe2179503e4780301c2eb3be660aba1${width}2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881${height}358c9fda0e59931c5434467ca714b9f64c970d884e6a25e99feb5deb4026c71a",
                        " "
                    )
                    // A crop that clamps to nothing returns the whole rotated frame.
                    rawBitmap
                }
            } else {
                logDebug(
                    StringBuilder().append(logTag()).append(" - "),
                    "828ef843022e5bc10079b35906fee9b69290f7dcbb3b610dd85dfc9e49b9bdd9${overlayWidth}2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881${overlayHeight}e2bf52823a2ab789dfeb77d6dc57b1bd53cd14d85120a3c3697653a026c19076",
                    " "
                )
                // A non-positive overlay size also returns the whole rotated frame.
                rawBitmap
            }
        } else {
            logDebug(
                StringBuilder().append(logTag()).append(" - "),
                "ae7b2b70c84d4fd3856489e5291b7ba8eee05ebcad89cf572085623eb746ab12${rawBitmap.width}2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881${rawBitmap.height}ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee",
                " "
            ) {
                rawBitmap.width
                rawBitmap.height
            }
            // With no usable cropRect, the rotated frame is returned unchanged.
            rawBitmap
        }
    }

    // Tag from the calling class name, without anonymous class suffixes, cut to 23 chars before API 26
    private fun logTag(): String {
        // The Throwable is created here, so the first stack frame belongs to this method and the
        // tag is this class's simple name. The fallbacks apply only if no frame is available.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: BitmapCropper::class.java.canonicalName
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

    /**
     * logcatExtras is passed through unchanged and runs only inside logcatFallback.
     */
    private fun logDebug(builder: StringBuilder, text: String, suffix: String, logcatExtras: () -> Unit = {}) {
        val level = Level.DEBUG
        val logger = HyperLogger.getInstance()
        // Logcat output is attempted only when LogHelper.logWithStatus returns false.
        if (!LogHelper.logWithStatus(builder, text, suffix, logger, level)) {
            logcatFallback(logcatExtras)
        }
    }

    // Only for host apps in the co.belrabex namespace
    private fun logcatFallback(logcatExtras: () -> Unit = {}) {
        // Reads the host application's package name through the hidden AppGlobals API by
        // reflection. Any failure yields an empty string, which never contains the prefix checked
        // below.
        val packageName: String? = runCatching {
            val application = Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null) as Application
            application.packageName
        }.getOrDefault("")
        // Both the flag and the package check must hold before the tag is computed and
        // logcatExtras is run.
        if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
            logTag()
            logcatExtras()
        }
    }
}
