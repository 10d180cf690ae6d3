/*
 * Holds the document camera screen's views in one ViewBinding. Every view is handed in through the
 * constructor and read as a plain field, so nothing here looks anything up.
 */
package co.belrabex.hyperkyc

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.doc.views.DocCameraOverlay

/** Views of the document camera screen (hk_view_doc_capture). */
internal class DocCaptureBinding(
    val root: ConstraintLayout,
    val cameraPreviewContainer: FrameLayout,
    val loadingOverlay: LoadingOverlayBinding,
    val docOverlay: DocCameraOverlay,
    val ivBarcodeCheckmark: ImageView,
    val ivBarcodeOverlay: ImageView,
    val ivCaptureButton: ImageView,
    val ivPlacementGuide: ImageView,
    val layout: ConstraintLayout,
    val tvDesc: TextView,
    val tvHint: TextView,
    val tvStatus: TextView,
    val tvStatusOuter: TextView,
    val tvTitle: TextView,
) : ViewBinding {
    /**
     * Returns the constructor's root field unchanged, so getRoot and root always name the same
     * view.
     */
    override fun getRoot(): View = root
}
