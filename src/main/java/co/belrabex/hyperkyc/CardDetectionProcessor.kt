/*
 * Turns camera frames into card-positioning hints for document capture. processFrame takes a
 * frame's bitmap, turns landscape bitmaps upright and passes it to evaluateCardPosition, which
 * runs the TFLite card detector and places the card rectangle against nested regions of the
 * on-screen overlay. processFrame then filters those raw states. CardDetected passes through at
 * once, while any other state is returned only after it repeats for stabilityThreshold consecutive
 * frames and differs from the last emitted one. lastState, stableCount and lastEmitted carry this
 * filter across calls, so one instance should get one capture session's frames in order.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import co.belrabex.hyperdocdetect.carddetectorservice.HVTfliteHelper
import co.belrabex.hyperdocdetect.carddetectorservice.models.HVCardDetectorInput
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import co.belrabex.hyperlogger.HyperLogger

/**
 * Processes camera frames and determines where the card is relative to the frame
 */
internal class CardDetectionProcessor(
    internal val context: Context,
    private val frameRect: RectF?,
    private val frameWidth: Int,
    private val frameHeight: Int
) {

    /**
     * Last non-CardDetected state seen; it is cleared when a card is detected so counting starts
     * fresh.
     */
    internal var lastState: DocDetectState? = null
    /**
     * Consecutive frames equal to lastState; it keeps growing while the state repeats, and
     * lastEmitted stops the same state from being returned again.
     */
    internal var stableCount = 0
    /**
     * Last state returned to the caller, so a stable state is reported once rather than on every
     * later frame.
     */
    internal var lastEmitted: DocDetectState? = null
    /**
     * With 5, frames 1 to 4 of a repeated MoveCloser return null and frame 5 returns MoveCloser.
     */
    private val stabilityThreshold = 5

    /**
     * @return the detected state once it is stable, or null
     */
    fun processFrame(
        frame: CameraFrame,
    ): DocDetectState? {
        // Without a bitmap or an overlay rect nothing can be measured, so the frame is dropped
        // with null and the counters are left untouched.
        val bitmap = frame.bitmap ?: return null
        val frame = frameRect ?: return null
        // A landscape bitmap is turned 90 degrees so that evaluateCardPosition, whose vertical
        // offset assumes height at least width, sees a portrait image.
        val rotatedBitmap = when {
            bitmap.width > bitmap.height -> bitmap.rotateBitmap(90f)
            else -> bitmap
        }
        // Detector failures are caught so one bad frame is logged and treated as no result instead
        // of ending the camera stream.
        val detection = runCatching {
            evaluateCardPosition(rotatedBitmap, frame)
        }

        // Only a bitmap created by the rotation is recycled, because the frame's own bitmap
        // belongs to the caller; this runs after evaluation because the detector reads the pixels.
        if (rotatedBitmap != bitmap)
            rotatedBitmap.recycle()

        detection.exceptionOrNull()?.let { e ->
            val logLevel = HyperLogger.Level.ERROR
            val hyperLogger = HyperLogger.getInstance()
            val logBuilder = StringBuilder()
            // The tag is the simple class name of the first stack element, falling back to this
            // class's canonical name and then N/A, with any anonymous-class suffix removed by the
            // pattern.
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className
                ?.substringAfterLast('.')
                ?: CardDetectionProcessor::class.java.canonicalName
                ?: "N/A"
            val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (tagMatcher.find()) {
                tag = tagMatcher.replaceAll("")
            }
            // tags longer than 23 characters are cut below API 26
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            val messageBuilder = logBuilder.append(tag)
                .append(" - 304dac78a3d329e7b556f091f5743f771cd57f95dd8d6802dd1e25f527129db0 ")
            val detail = e.localizedMessage?.let { "\n" + it } ?: ""
            LogUtil.logMessage(messageBuilder, detail, hyperLogger, logLevel)
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className
                    ?.substringAfterLast('.')
                    ?: CardDetectionProcessor::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
                e.localizedMessage?.let { "\n" + it }
            }
        }
        // A failed detection becomes null here and is handled like a dropped frame.
        val processedState = detection.getOrNull()

        if (processedState != null) {
            // Trace with threshold 5: MoveCloser five frames in a row returns null four times,
            // then MoveCloser; a sixth MoveCloser returns null because it equals lastEmitted; a
            // different state in between resets the count to 1.
            val res = when (processedState) {
                is DocDetectState.CardDetected -> {
                    lastState = null
                    stableCount = 0
                    lastEmitted = processedState
                    processedState // card detected immediately
                }
                else -> {
                    // all other states must pass the stability requirements
                    if (processedState == lastState) {
                        stableCount++
                    } else {
                        lastState = processedState
                        stableCount = 1
                    }
                    if (stableCount >= stabilityThreshold && processedState != lastEmitted) {
                        lastEmitted = processedState
                        processedState
                    } else {
                        null
                    }
                }
            }
            return res
        } else {
            return null
        }
    }

    /**
     * Apply the overlay checks to determine the state of the card
     */
    fun evaluateCardPosition(
        bitmap: Bitmap,
        frameRect: RectF
    ): DocDetectState {
        val imageAnalysisInput = HVCardDetectorInput(
            bitmap
        )
        // The detector gives normalised corner coordinates or null, and null ends up as
        // CardNotDetected.
        val detectedCard = HVTfliteHelper.getInstance().detectCard(imageAnalysisInput)
        return detectedCard?.let { results ->
            // shrink the overlay rect by 2% of its size on each side
            val shadowExcludedOverlayRect = RectF(
                frameRect.left + 0.02f * frameRect.width(),
                frameRect.top + 0.02f * frameRect.height(),
                frameRect.right - 0.02f * frameRect.width(),
                frameRect.bottom - 0.02f * frameRect.height()
            )
            // With a frameRect of 0,0,1000,500 the shrunk overlay is 20,10,980,490, so
            // overlayWidth is 960 and overlayHeight 480, the sizes used in the examples below.
            val overlayWidth = shadowExcludedOverlayRect.width()
            val overlayHeight = shadowExcludedOverlayRect.height()

            // acceptance region: the overlay shrunk by 10% of its width and height
            val acceptanceInsetX = overlayWidth * 10f / 200f
            val acceptanceInsetY = overlayHeight * 10f / 200f
            val acceptanceRectTemp = RectF(
                shadowExcludedOverlayRect.left + acceptanceInsetX,
                shadowExcludedOverlayRect.top + acceptanceInsetY,
                shadowExcludedOverlayRect.right - acceptanceInsetX,
                shadowExcludedOverlayRect.bottom - acceptanceInsetY
            )

            // strict region: the overlay shrunk by 80% of its width and height
            val strictInsetX = overlayWidth * 80f / 200f
            // Each side moves in by 40%, leaving a centred 192 by 96 strict rect for the 960 by
            // 480 overlay.
            val strictInsetY = overlayHeight * 80f / 200f
            val strictAcceptanceArea = RectF(
                shadowExcludedOverlayRect.left + strictInsetX,
                shadowExcludedOverlayRect.top + strictInsetY,
                shadowExcludedOverlayRect.right - strictInsetX,
                shadowExcludedOverlayRect.bottom - strictInsetY
            )

            // card rect in frame coordinates, shifted vertically by an offset
            // derived from the bitmap's aspect ratio
            val width: Float = frameWidth.toFloat()
            val height: Float = frameHeight.toFloat()
            val widthImageInput = bitmap.width.toFloat()
            val heightImageInput = bitmap.height.toFloat()
            // Zero for a square bitmap; for a 480 by 640 bitmap it is 640/480 - 1, about 0.33, and
            // that fraction of the model's input height is added to both y edges.
            val heightOffsetPercentage = heightImageInput / widthImageInput - 1f
            val heightOffset = heightOffsetPercentage * results.tfliteInputShapeHeight
            // Normalised corners are scaled by frameWidth and frameHeight, not by the bitmap size,
            // so the card rect shares coordinates with frameRect.
            val cardRect = RectF(
                results.normalisedTopLeftX * width,
                heightOffset + results.normalisedTopLeftY * height,
                results.normalisedBottomRightX * width,
                heightOffset + results.normalisedBottomRightY * height
            )
            cardRect.run {
                // we also need to calculate the card dimensions
                // so that if card is very small it would be prompted as move closer
                val cardWidthPercentage = width()
                // Despite their names these hold the card rect's width and height in frame units,
                // compared below against overlay sizes.
                val cardHeightPercentage = height()
                val reducePercStartValue = 20f
                val reducePercEndValue = 90f
                // The minimum is 20% of the overlay's shorter side for both card dimensions: with
                // the 960 by 480 overlay a card must be over 96 wide and over 96 tall.
                val reducePerc = minOf(overlayWidth, overlayHeight) *
                        reducePercStartValue / 100f
                val aboveMinSize =
                    cardHeightPercentage > reducePerc && cardWidthPercentage > reducePerc
                // The maximum is 90% of each overlay dimension separately, here under 864 wide and
                // under 432 tall.
                val belowMaxSize =
                    cardHeightPercentage < overlayHeight * reducePercEndValue / 100f &&
                            cardWidthPercentage < overlayWidth * reducePercEndValue / 100f
                // Checks run from the innermost region outwards because the regions are nested, so
                // a card inside the strict rect also lies inside the others and the order decides
                // which hint wins.
                when {
                    // card deep inside the overlay is too small
                    strictAcceptanceArea.contains(this) -> {
                        DocDetectState.MoveCloser
                    }

                    // card is in acceptance area
                    acceptanceRectTemp.contains(this) -> {
                        // Inside the acceptance rect only the minimum size is checked;
                        // belowMaxSize plays no part here.
                        if (!aboveMinSize)
                            DocDetectState.MoveCloser
                        else
                            DocDetectState.CardDetected
                    }

                    // card is in general overlay area
                    shadowExcludedOverlayRect.contains(this) -> {
                        when {
                            // move bit closer
                            !aboveMinSize -> DocDetectState.MoveCloser
                            // move away from camera
                            !belowMaxSize -> DocDetectState.MoveAwayFromCamera
                            // card is near the edge of the overlay
                            else -> DocDetectState.MoveAwayFromEdge
                        }
                    }

                    // card in overall area, but outside overlay
                    else -> {
                        // The card extends past the overlay here; only one wider than 864 or
                        // taller than 432 in the example counts as too close, and anything else is
                        // reported as not detected.
                        when {
                            // probably too close to camera
                            cardWidthPercentage > overlayWidth * 0.9f ||
                                    cardHeightPercentage > overlayHeight * 0.9f -> DocDetectState.MoveAwayFromCamera

                            // card not detected
                            else -> DocDetectState.CardNotDetected
                        }
                    }
                }
            }
        } ?: DocDetectState.CardNotDetected
    }
}
