/*
 * Bundles the instructions screen's views into one ViewBinding whose fields are set once through
 * the constructor: the two buttons, the Lottie animation and the title and subtitle texts.
 */
package co.belrabex.hyperkyc

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton

/** Views of the document instructions screen (hk_view_doc_instructions). */
internal class DocInstructionsBinding(
    val root: ConstraintLayout,
    val btnContinue: MaterialButton,
    val btnUpload: MaterialButton,
    val lavDocInstructions: LottieAnimationView,
    val layout: ConstraintLayout,
    val tvSubtitle: TextView,
    val tvTitle: TextView,
) : ViewBinding {
    /**
     * Gives back the root field, the same layout the caller passed in.
     */
    override fun getRoot(): View = root
}
