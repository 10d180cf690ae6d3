/*
 * Binds the document screen's inflated layout by finding each listed child by id and binding the
 * two branding includes. It then packs the root, both branding bindings, the content container and
 * the view container into a DocBinding. Every lookup goes through findRequiredChildById, which
 * throws for a missing id, so the layout must contain all of these views or binding fails at once.
 */
package co.belrabex.hyperkyc.ui.doc

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import co.belrabex.hyperkyc.BrandingBinding
import co.belrabex.hyperkyc.DocBinding
import co.belrabex.hyperkyc.R

import com.google.android.material.button.MaterialButton

internal object DocFragmentBinder : (View) -> DocBinding {
    override fun invoke(rootView: View): DocBinding {
        // The shared id is reassigned before each lookup, and the helper receives it as its own
        // parameter, so its error message names whichever id was absent.
        var id: Int
        id = R.id.bottomSheetBranding
        val bottomSheetBrandingView = rootView.findRequiredChildById<View>(id)
        // Each branding include is found as a plain View and then passed to BrandingBinding.bind,
        // so both includes must hold the children that binding expects.
        val viewBottomSheetBrandingBinding: BrandingBinding =
            BrandingBinding.bind(bottomSheetBrandingView)
        id = R.id.btnRetakeBottomSheet
        val btnRetakeBottomSheet = rootView.findRequiredChildById<MaterialButton>(id)
        id = R.id.contentContainer
        val contentContainer = rootView.findRequiredChildById<LinearLayout>(id)
        id = R.id.errorBottomSheet
        val errorBottomSheet = rootView.findRequiredChildById<CardView>(id)
        id = R.id.includeBranding
        val includeBrandingView = rootView.findRequiredChildById<View>(id)
        val layoutBrandingBinding: BrandingBinding = BrandingBinding.bind(includeBrandingView)
        id = R.id.ivChevron
        val ivChevron = rootView.findRequiredChildById<ImageView>(id)
        id = R.id.ivVolumeToggle
        val ivVolumeToggle = rootView.findRequiredChildById<ImageView>(id)
        id = R.id.llControlsContainer
        val llControlsContainer = rootView.findRequiredChildById<LinearLayout>(id)
        id = R.id.llErrorListContainer
        val rvErrors = rootView.findRequiredChildById<LinearLayout>(id)
        id = R.id.scrim
        val scrim = rootView.findRequiredChildById<View>(id)
        id = R.id.tvBottomSheetTitle
        val tvBottomSheetTitle = rootView.findRequiredChildById<TextView>(id)
        id = R.id.tvLanguage
        val languageTextView = rootView.findRequiredChildById<TextView>(id)
        id = R.id.viewContainer
        val viewContainer = rootView.findRequiredChildById<FrameLayout>(id)
        // The root is cast to ConstraintLayout, so a root of any other type throws
        // ClassCastException here.
        return DocBinding(
            rootView as ConstraintLayout,
            viewBottomSheetBrandingBinding,
            contentContainer,
            layoutBrandingBinding,
            viewContainer
        )
    }

    // Finds a required child view, failing with the resource name of the missing id.
    private fun <T : View> View.findRequiredChildById(id: Int): T =
        ViewBindings.findChildViewById<T>(this, id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
}
