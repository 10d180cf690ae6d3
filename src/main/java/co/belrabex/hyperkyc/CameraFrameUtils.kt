/*
 * Converts a CameraX YUV_420_888 frame into a cropped NV21 buffer and then into JPEG bytes. It
 * also tests whether a decoded JPEG is mostly one colour, and launches event work on the IO
 * dispatcher. The two image functions chain: toJpeg's output feeds isMostlyUniform, and a null
 * from toJpeg makes isMostlyUniform return false. Both report failures through logDebug, which
 * writes to HyperLogger with a tag built by callerTag.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import androidx.camera.core.ImageProxy
import co.belrabex.hyperlogger.HyperLogger
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private const val TAG = "CameraProbeUtils"

// Tag from the calling class name, cut to 23 characters before API 26
private fun callerTag(tag: String): String {
    // A Throwable created here has this function's own frame first, so the name comes from the
    // class holding it. The fallbacks are the canonical name of the tag argument's type, then
    // "N/A".
    var callerTag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
        ?: tag.javaClass.canonicalName ?: "N/A"
    // Every match of the anonymousClass pattern is removed from the name, not just the first.
    val matcher = ClassNamePatterns.anonymousClass.matcher(callerTag)
    if (matcher.find()) {
        callerTag = matcher.replaceAll("")
    }
    if (callerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
        callerTag = callerTag.substring(0, 23)
    }
    return callerTag
}

private fun logDebug(tag: String, message: String?) {
    val logger = HyperLogger.getInstance()
    // A null message is logged as the text "null " rather than being dropped.
    logger.log(HyperLogger.Level.DEBUG, "${callerTag(tag)} - ${message ?: "null "} ")
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            callerTag(tag)
        }
    }
}

fun toJpeg(image: ImageProxy): ByteArray? {
    // Only YUV_420_888 frames are converted; any other format is logged and yields null.
    if (image.format != ImageFormat.YUV_420_888) {
        logDebug(TAG, "CameraProbeUtilsb13505f44442e9d6175bda4009fdd1401b5215bf91fb36dab074d943176b9f60${image.format}")
        return null
    }

    val crop = image.cropRect
    val w = crop.width()
    val h = crop.height()
    // An empty or inverted crop rectangle yields null before any plane is touched.
    if (w <= 0 || h <= 0) return null

    val yPlane = image.planes[0]
    val uPlane = image.planes[1]
    val vPlane = image.planes[2]

    // Only tightly packed Y planes are supported
    if (yPlane.pixelStride != 1) {
        logDebug(TAG, "CameraProbeUtils75c675b42694fd13febbffdbee1d611925051f232370ddc0f09f0759259a1148${yPlane.pixelStride}")
        return null
    }

    // Duplicates share the planes' bytes but have their own positions, so the position calls below
    // leave the ImageProxy buffers unchanged.
    val yBuf = yPlane.buffer.duplicate()
    val uBuf = uPlane.buffer.duplicate()
    val vBuf = vPlane.buffer.duplicate()

    val yRowStride = yPlane.rowStride
    val uRowStride = uPlane.rowStride
    val vRowStride = vPlane.rowStride
    val uPixelStride = uPlane.pixelStride
    val vPixelStride = vPlane.pixelStride

    val ySize = w * h
    // Chroma size rounds up for odd sizes: w=5, h=3 gives uvW=3 and uvH=2, so out holds 15 + 3*2*2
    // = 27 bytes.
    val uvW = (w + 1) / 2
    val uvH = (h + 1) / 2
    val out = ByteArray(ySize + uvW * uvH * 2)


    var outPos = 0

    // --- Copy Y with cropRect ---
    val startY = crop.top * yRowStride + crop.left
    for (row in 0 until h) {
        val src = startY + row * yRowStride
        // A row running past the buffer returns null instead of letting get throw.
        if (src < 0 || src + w > yBuf.limit()) return null
        yBuf.position(src)
        yBuf.get(out, outPos, w)
        outPos += w
    }

    // --- Copy VU (NV21) with cropRect (subsample) ---
    val uvLeft = crop.left / 2
    val uvTop = crop.top / 2

    for (row in 0 until uvH) {
        val uRowStart = (uvTop + row) * uRowStride
        val vRowStart = (uvTop + row) * vRowStride
        val uBase = uRowStart + uvLeft * uPixelStride
        val vBase = vRowStart + uvLeft * vPixelStride

        // The pixel stride is honoured, so both interleaved (stride 2) and planar (stride 1)
        // chroma layouts are read.
        for (col in 0 until uvW) {
            val uIndex = uBase + col * uPixelStride
            val vIndex = vBase + col * vPixelStride

            if (uIndex < 0 || uIndex >= uBuf.limit()) return null
            if (vIndex < 0 || vIndex >= vBuf.limit()) return null

            // NV21 stores V before U in each pair, which is why the planes are read in this order.
            out[outPos++] = vBuf.get(vIndex)
            out[outPos++] = uBuf.get(uIndex)
        }
    }

    // Null strides tell YuvImage the buffer is tightly packed, which the copy above ensures. The
    // whole frame is encoded at quality 90, and a failed encode gives null.
    val yuv = YuvImage(out, ImageFormat.NV21, w, h, null)
    val outStream = ByteArrayOutputStream()
    return if (yuv.compressToJpeg(Rect(0, 0, w, h), 90, outStream)) outStream.toByteArray() else null
}



/**
 * Returns true when at least flatnessThreshold percent of pixels are within tolerance of the
 * centre pixel on every channel.
 */
fun isMostlyUniform(jpeg: ByteArray?, flatnessThreshold: Int, tolerance: Int): Boolean {
    if (jpeg == null || jpeg.isEmpty()) return false

    // The threshold is clamped to 0..100, and a negative tolerance counts as exact matching.
    val t = flatnessThreshold.coerceIn(0, 100)
    val tol = tolerance.coerceAtLeast(0)

    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    if (bmp == null) {
        logDebug(TAG, "CameraProbeUtils20ca4100b7f8110a34f9211e68110df2e27bf153ea9af959fe2228d82e0880fe")
        return false
    }

    return try {
        val w = bmp.width
        val h = bmp.height
        val n = w * h
        if (n <= 0) return false

        val pixels = IntArray(n)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)

        // Reference sample: center pixel
        val centerIndex = (h / 2) * w + (w / 2)
        // getOrNull guards the index, and pixels[0] is the fallback.
        val ref = pixels.getOrNull(centerIndex) ?: pixels[0]
        val rr = Color.red(ref); val rg = Color.green(ref); val rb = Color.blue(ref)

        // With n=1000 and t=90 this allows 100 misses, so the 101st returns false without scanning
        // further. With t=0 the limit is n, so the result is always true.
        val maxNonMatching = n - (n * t / 100)   // early-exit threshold
        var matching = 0
        var nonMatching = 0

        for (p in pixels) {
            val r = Color.red(p)
            val g = Color.green(p)
            val b = Color.blue(p)

            // Compare with tolerance (per-channel). Inclusive bounds.
            if (kotlin.math.abs(r - rr) <= tol && kotlin.math.abs(g - rg) <= tol && kotlin.math.abs(b - rb) <= tol) {
                matching++
            } else {
                nonMatching++
                if (nonMatching > maxNonMatching) {
                    logDebug(TAG, "CameraProbeUtils30cc65a6503706a3b3d62d4f26fd1261c360e621ad1b0fe515d6ac0619eee565${((matching.toFloat() / n) * 100f).roundToInt()}6b26d6672f5fd51246421b8a87f101fb14fce2cf6f6708c1f531b0919e031ea1$rr" +
                                "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$rg" +
                                "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$rb" +
                                "575353134be5130750a98f9fceaa4cd9da9981ce13b6201d620dded6783f81cd$tol" +
                                "c8a17f8e6c07b0946c03a3968362b39c28703e3d5201597b2b235a6554e464ed$t" +
                                "61c5caba2f046b2ca39e5d59ee82a283aad168ee72e937e7de348ac7e513b2e6")
                    return false
                }
            }
        }
        val ratio = matching.toFloat() / n.toFloat()


        logDebug(TAG, "CameraProbeUtils1b754880d837f79de4c800bf42429865595fa1c0a5bf23f8578bd4ce24ea2f28${(ratio * 100f).roundToInt()}679d014441584da87f5421c977339955927f9080326f9fab4960793d82a5fb77$rr" +
                "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$rg" +
                "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$rb" +
                "575353134be5130750a98f9fceaa4cd9da9981ce13b6201d620dded6783f81cd$tol" +
                "c8a17f8e6c07b0946c03a3968362b39c28703e3d5201597b2b235a6554e464ed$t" +
                "61c5caba2f046b2ca39e5d59ee82a283aad168ee72e937e7de348ac7e513b2e6")
        // Reached only if the miss limit held, yet the ratio check still decides the result.
        ratio >= (t / 100f)
    } finally {
        bmp.recycle()
    }
}

/**
 * Returns at once; eventTask runs later on the IO dispatcher as a child of scope, so cancelling
 * scope cancels it.
 */
fun sendEvent(scope: CoroutineScope, eventName: String, params: Map<String, Any?>?) {
    scope.launch(Dispatchers.IO) {
        eventTask(eventName, params)
    }
}
