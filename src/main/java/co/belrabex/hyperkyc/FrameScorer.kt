/*
 * Measures how much a stream of 4-byte-per-pixel frames changes by sampling 25 fixed 50-byte
 * patches and comparing them on every tenth frame. addFrame updates the shared state: the patch
 * template, a running frame count, the list of scores and a ring of the last 10 timestamps. reset
 * restores that state, and snapshot copies the scores and timestamps out. Failures in addFrame and
 * reset are caught and passed to the private logError helper, and logDebug traces reset and
 * snapshot; both helpers build their tag with logTag.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FrameScorer {
    @JvmField
    var template: Array<ByteArray> = Array(25) { ByteArray(50) }
    @JvmField
    var frameCount = 0
    @JvmField
    val scores = ArrayList<Int>()
    @JvmField
    val timestamps: ArrayList<Long> = ArrayList<Long>(MutableList(10) { 0L })

    fun addFrame(frameData: ByteArray, timestamp: Long, width: Int, height: Int) {
        // An exception, such as the one a frame shorter than 50 bytes causes, is logged and ends
        // the call early, and any state already changed stays changed.
        runCatching {
            // The first frame seeds the template, so the first score compares frame 1 with frame
            // 10, and later scores compare frames 10 apart (10 with 20, and so on).
            if (frameCount == 0) {
                template = extractPatches(frameData, width, height)
            }

            // The slot is frameCount % 10 taken before the increment, so the 11th frame overwrites
            // the 1st frame's slot.
            timestamps[frameCount % 10] = timestamp
            frameCount++
            if (frameCount % 10 == 0) {
                val patches = extractPatches(frameData, width, height)
                var totalDiff = 0
                for (i in 0 until 25) {
                    var sumSq = 0.0
                    val current = patches[i]
                    val templatePatch = template[i]
                    for (j in current.indices) {
                        // Bytes are read unsigned, so each difference lies in -255..255. The worst patch
                        // gives sqrt(50 * 255^2) ≈ 1803, and 25 * 1803 = 45075 still fits in an
                        // Int.
                        val diff = ((current[j].toInt() and 0xFF) - (templatePatch[j].toInt() and 0xFF))
                        sumSq += diff * diff
                    }
                    // Each patch adds the integer part of its Euclidean distance; dividing by 25
                    // gives the mean distance per patch, so distances summing to 500 give a score
                    // of 20.
                    totalDiff += sqrt(sumSq).toInt()
                }
                scores.add(totalDiff / 25)
                template = patches
            }
        }.onFailure { ex -> logError(ex, " - 5584a25a7cb351e93b414389960f372396c9eb708e7d04470b803daf727380db ") }
    }

    fun reset() {
        logDebug(" - 01816094abb01aec5b7cb3b85958a14c968a6adeec5f346f28d720add2cd9414 ")
        runCatching {
            frameCount = 0
            template = Array(25) { ByteArray(50) }
            scores.clear()
            // Cleared and refilled rather than replaced because the field is a val.
            timestamps.clear()
            timestamps.addAll(MutableList(10) { 0L })
        }.onFailure { ex -> logError(ex, " - e774221f50d7b7c6d2c21659559a9e5454f804ec94b32f581a8bdbfa53102ef9 ") }
    }

    fun snapshot(): FrameDiffData {
        logDebug(" - f7d55411406c339ea892c08b4be322660b83fd788ac4a022fdf0e3ee7793fccb ")
        return FrameDiffData(
            scores.toList(),
            timestamps.toList()
        )
    }

    companion object {
        @JvmStatic
        fun extractPatches(frameData: ByteArray, width: Int, height: Int): Array<ByteArray> {
            val gridSize = 6
            val stepX = width / gridSize
            val stepY = height / gridSize
            val patches = Array(25) { ByteArray(50) }
            var count = 0
            for (y in 1 until gridSize) {
                val yPos = y * stepY
                for (x in 1 until gridSize) {
                    val xPos = x * stepX
                    // Byte offset of pixel (xPos, yPos) at 4 bytes per pixel; for width 600 and
                    // height 480 the steps are 100 and 80, and the first point's offset is 400 +
                    // 80*600*4 = 192400.
                    val startIdx = xPos * 4 + yPos * width * 4
                    // The window starts 25 bytes before the point and is clamped into 0..size-50,
                    // so 192400 becomes 192375 and points near the end still get 50 bytes.
                    val validStart = max(0, min(startIdx - 25, frameData.size - 50))
                    patches[count] = frameData.copyOfRange(validStart, validStart + 50)
                    count++
                }
            }
            return patches
        }
    }
}

// Builds the log tag from the calling class name, falling back to this class.
private inline fun logTag(): String {
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: FrameScorer::class.java.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Before API 26 Android limits log tags to 23 characters, so the tag is cut to that length.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

// Package name of the host application, or "" when it cannot be resolved.
private inline fun hostPackageName(): String =
    runCatching {
        // getInitialApplication is static, so invoke gets a null receiver; a missing class or a
        // null result falls through to the empty-string default.
        val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
        (app as Application).packageName
    }.getOrDefault("")

private inline fun logDebug(text: String) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    // Each call uses a new StringBuilder and computes the tag again.
    MessageLogUtil.logMessage(StringBuilder(), logTag(), text, logger, level)
    if (!FeatureFlags.lazyFalse) {
        val packageName = hostPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // no local log line is written here; only its tag is built
            logTag()
        }
    }
}

private inline fun logError(ex: Throwable, text: String) {
    val level = HyperLogger.Level.ERROR
    val logger = HyperLogger.getInstance()
    val line = StringBuilder().append(logTag()).append(text)
    // A null localized message adds nothing; otherwise the message follows the tag and text on a
    // new line.
    LogUtil.logMessage(line, ex.localizedMessage?.let { "\n" + it } ?: "", logger, level)
    FeatureFlags.lazyFalse
    val packageName = hostPackageName()
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        // no local log line is written here; only its tag and message are built
        logTag()
        ex.localizedMessage?.let { "\n" + it }
    }
}
