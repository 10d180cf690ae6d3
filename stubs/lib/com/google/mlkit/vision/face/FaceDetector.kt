// Stand-in for ML Kit face detection's FaceDetector client (com.google.mlkit:face-detection is
// served by no registry here): process() and close(), the members the SDK calls.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface FaceDetector : Closeable {
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}
