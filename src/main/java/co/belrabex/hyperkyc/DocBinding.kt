package co.belrabex.hyperkyc

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding

/** Views of the document fragment (hk_fragment_doc): the screens are shown in viewContainer. */
internal class DocBinding(
    val root: ConstraintLayout,
    val bottomSheetBranding: BrandingBinding,
    val contentContainer: LinearLayout,
    val includeBranding: BrandingBinding,
    val viewContainer: FrameLayout,
) : ViewBinding {
    override fun getRoot(): View = root
}
