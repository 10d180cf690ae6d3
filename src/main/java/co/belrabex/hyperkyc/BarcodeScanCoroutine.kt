/*
 * Runs one camera frame through the barcode scanner, blocking until the scan finishes, and returns
 * the first barcode whose value can be extracted, together with its format.
 */
package co.belrabex.hyperkyc

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.CoroutineScope

internal class BarcodeScanCoroutine(
  private val frame: CameraFrame,
  private val barcodeHolder: BarcodeDecoder
) {
  suspend fun CoroutineScope.scan(): BarcodeResult? {
    // A frame without a media image yields null.
    val mediaImage = frame.imageProxy.image ?: return null
    val image =
      InputImage.fromMediaImage(mediaImage, frame.imageProxy.imageInfo.rotationDegrees)
    return try {
      val barcodes = Tasks.await(barcodeHolder.scanner.value.process(image))
      var result: BarcodeResult? = null
      for (barcode in barcodes) {
        val value = barcodeHolder.extractValue(barcode)
        if (value != null) {
          result = BarcodeResult(value, barcode.format)
          break
        }
      }
      result
    } catch (@Suppress("UNUSED_VARIABLE") t: Throwable) {
      null
    }
  }
}
