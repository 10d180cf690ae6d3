package co.belrabex.hyperkyc

import android.graphics.Rect
import androidx.camera.core.resolutionselector.ResolutionSelector

/**
 * Camera settings a module controller binds before the camera starts (CameraPreviewView.bind).
 * zoomRatio: zoom in by default (the face module's zoomByDefault). resolutionSelector: the analysis resolution asked
 * for. autoFocusEnabled: false turns the lens's auto focus off. windowLayout: the part of each analysis frame, in frame
 * pixels, that is used (the frame's crop rect); the whole frame when null. useCardDetection: the frames feed the card
 * detector.
 */
data class CameraConfig(
    val lensFacing: LensFacing = LensFacing.BACK,
    val zoomRatio: Boolean = false,
    val resolutionSelector: ResolutionSelector? = null,
    val autoFocusEnabled: Boolean = true,
    val windowLayout: Rect? = null,
    val useCardDetection: Boolean = false,
)
