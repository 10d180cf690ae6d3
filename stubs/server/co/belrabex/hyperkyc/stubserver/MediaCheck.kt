// Stand-in for the backend's selfie (liveness) and document (OCR) checks: decodes the uploaded JPEG/PNG with
// javax.imageio (or reads the PDF header and page objects) and decides "pass" or "retake" from what it measures
// in the file itself: size, brightness, contrast, edge density, skin-tone share of the face region.
package co.belrabex.hyperkyc.stubserver

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** retakeCode == null means the file passed. */
class Verdict(val retakeCode: String?, val retakeMessage: String?, val measures: JsonObject)

object MediaCheck {
    private class Stats(val width: Int, val height: Int, val mean: Double, val contrast: Double, val edgeShare: Double)

    private fun luma(rgb: Int) = 0.299 * (rgb shr 16 and 255) + 0.587 * (rgb shr 8 and 255) + 0.114 * (rgb and 255)

    private fun stats(img: BufferedImage): Stats {
        val step = maxOf(1, maxOf(img.width, img.height) / 400)
        var n = 0; var sum = 0.0; var sq = 0.0; var edges = 0
        for (y in 0 until img.height - step step step) for (x in 0 until img.width - step step step) {
            val l = luma(img.getRGB(x, y))
            n++; sum += l; sq += l * l
            if (Math.abs(l - luma(img.getRGB(x + step, y))) + Math.abs(l - luma(img.getRGB(x, y + step))) > 40) edges++
        }
        if (n == 0) return Stats(img.width, img.height, 0.0, 0.0, 0.0)
        val mean = sum / n
        return Stats(img.width, img.height, mean, Math.sqrt(maxOf(0.0, sq / n - mean * mean)), edges.toDouble() / n)
    }

    /** Share of skin-tone pixels (YCbCr rule) inside the box [x1, y1, x2, y2]. */
    private fun skinShare(img: BufferedImage, box: IntArray): Double {
        val step = maxOf(1, maxOf(box[2] - box[0], box[3] - box[1]) / 200)
        var n = 0; var skin = 0
        for (y in box[1] until box[3] step step) for (x in box[0] until box[2] step step) {
            val rgb = img.getRGB(x, y)
            val r = rgb shr 16 and 255; val g = rgb shr 8 and 255; val b = rgb and 255
            val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
            val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
            n++
            if (cb in 77.0..127.0 && cr in 133.0..173.0) skin++
        }
        return if (n == 0) 0.0 else skin.toDouble() / n
    }

    private fun measures(s: Stats) = JsonObject().apply {
        addProperty("width", s.width); addProperty("height", s.height)
        addProperty("brightness", Math.round(s.mean)); addProperty("contrast", Math.round(s.contrast))
        addProperty("edgeShare", Math.round(s.edgeShare * 10000) / 10000.0)
    }

    private fun decode(bytes: ByteArray?): BufferedImage? =
        bytes?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }

    /** The checks both uploads share; null when none fails. A document on white paper may be bright. */
    private fun common(s: Stats, minSide: Int, maxBrightness: Double): Pair<String, String>? = when {
        minOf(s.width, s.height) < minSide -> "IMAGE_TOO_SMALL" to "Image resolution is too low, please try again"
        s.contrast < 8 -> "BLANK_IMAGE" to "The image looks blank, please try again"
        s.mean < 40 -> "IMAGE_TOO_DARK" to "The image is too dark, please move to a brighter place"
        s.mean > maxBrightness -> "IMAGE_TOO_BRIGHT" to "The image is too bright, please avoid direct light"
        else -> null
    }

    /** faceBox: the client's face-coordinates {x1,y1,x2,y2}; without it the central half of the image is used. */
    fun selfie(bytes: ByteArray?, faceBox: IntArray?): Verdict {
        val img = decode(bytes) ?: return Verdict("IMAGE_UNREADABLE", "The selfie could not be read, please try again", JsonObject())
        val s = stats(img)
        val m = measures(s)
        val box = faceBox?.let { intArrayOf(it[0].coerceIn(0, img.width), it[1].coerceIn(0, img.height), it[2].coerceIn(0, img.width), it[3].coerceIn(0, img.height)) }
            ?.takeIf { it[2] - it[0] > 1 && it[3] - it[1] > 1 }
            ?: intArrayOf(img.width / 4, img.height / 4, img.width * 3 / 4, img.height * 3 / 4)
        val skin = skinShare(img, box)
        m.addProperty("faceRegionSkinShare", Math.round(skin * 1000) / 1000.0)
        val fail = common(s, 200, 225.0) ?: if (skin < 0.2) "NO_FACE_DETECTED" to "Face not detected, please keep your face inside the frame" else null
        return Verdict(fail?.first, fail?.second, m)
    }

    /** part: the "image" (JPEG/PNG) or "pdf" file part of the OCR upload. */
    fun document(part: Part?): Verdict {
        part ?: return Verdict("FILE_MISSING", "No document file received, please try again", JsonObject())
        if (part.name == "pdf" || part.contentType?.contains("pdf") == true) return pdf(part.data)
        val img = decode(part.data) ?: return Verdict("IMAGE_UNREADABLE", "The document image could not be read, please try again", JsonObject())
        val s = stats(img)
        val fail = common(s, 300, 255.0) ?: if (s.edgeShare < 0.005) "BLURRY_IMAGE" to "The document is blurry, please hold steady and try again" else null
        return Verdict(fail?.first, fail?.second, measures(s))
    }

    private fun pdf(data: ByteArray): Verdict {
        val text = String(data, Charsets.ISO_8859_1)
        val pages = Regex("""/Type\s*/Page(?![a-zA-Z])""").findAll(text).count()
            .takeIf { it > 0 } ?: Regex("""/Count\s+(\d+)""").findAll(text).maxOfOrNull { it.groupValues[1].toInt() } ?: 0
        val m = JsonObject().apply { addProperty("pageCount", pages); addProperty("sizeBytes", data.size) }
        return when {
            !text.startsWith("%PDF-") -> Verdict("INVALID_PDF", "The file is not a valid PDF, please upload another file", m)
            pages == 0 -> Verdict("EMPTY_PDF", "The PDF has no pages, please upload another file", m)
            else -> Verdict(null, null, m.apply { addProperty("pdfVersion", text.substring(5, 8)) })
        }
    }
}
