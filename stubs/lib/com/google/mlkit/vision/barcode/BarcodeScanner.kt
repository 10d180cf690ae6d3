// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner client interface.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/**
 * Declares only process(InputImage) and close(), unlike ML Kit's BarcodeScanner, which also has
 * getDetectorType() and a process(MlImage) overload.
 */
interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}
