package co.belrabex.hyperkyc

import androidx.camera.core.CameraSelector

/** The camera a controller opens: the front (selfie) one or the back one. */
enum class LensFacing(val cameraSelectorLens: Int) {
    FRONT(CameraSelector.LENS_FACING_FRONT),
    BACK(CameraSelector.LENS_FACING_BACK),
}
