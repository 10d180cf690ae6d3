// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (barcode-scanning): ML Kit's
// decoder is native Android code that cannot run on a host JVM, so the client hands decoding to
// ZXing (com.google.zxing:core). The image is read as luminance: a Bitmap by its colour, a media
// Image by its Y plane, an NV21/YV12 buffer by its first width*height bytes. Only the formats asked
// for in the options are tried (Data Matrix, QR, PDF417, Aztec); none found gives an empty list.
// process() computes synchronously and returns a completed Task; after close() it fails.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options)
}

private class ZxingBarcodeScanner(options: BarcodeScannerOptions) : BarcodeScanner {
    private val formats: Map<BarcodeFormat, Int> = options.formats.toList().mapNotNull { format ->
        when (format) {
            Barcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
            Barcode.FORMAT_PDF417 -> BarcodeFormat.PDF_417
            Barcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
            else -> null
        }?.let { it to format }
    }.toMap()

    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(MlKitException("This detector is already closed!", MlKitException.UNAVAILABLE))
        return try {
            Tasks.forResult(decode(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun close() {
        closed = true
    }

    private fun decode(image: InputImage): List<Barcode> {
        val source = luminance(image) ?: return emptyList()
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats.keys.toList(), DecodeHintType.TRY_HARDER to true))
        }
        val result = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return emptyList()
        } catch (e: com.google.zxing.ReaderException) {
            return emptyList()
        }
        // ZXing's byte segments are the payload bytes as encoded; without them the text is the payload.
        @Suppress("UNCHECKED_CAST")
        val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<ByteArray>
        val bytes = segments?.fold(ByteArray(0)) { all, part -> all + part } ?: result.text?.toByteArray()
        return listOf(Barcode(result.text, result.text, bytes, formats[result.barcodeFormat] ?: -1))
    }

    private fun luminance(image: InputImage): LuminanceSource? {
        image.bitmapInternal?.let { bitmap: Bitmap ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        image.mediaImage?.planes?.firstOrNull()?.let { plane ->
            val buffer = plane.buffer.duplicate().apply { rewind() }
            val w = image.width
            val h = image.height
            val luma = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                luma[y * w + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
            return PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)
        }
        image.byteBuffer?.let { buffer ->
            val w = image.width
            val h = image.height
            val luma = ByteArray(w * h)
            buffer.duplicate().apply { rewind() }.get(luma)
            return PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)
        }
        return null
    }
}
