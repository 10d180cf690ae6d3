/*
 * Turns an inflated bottom-sheet layout into a BottomSheetBinding by looking up each required view
 * by its R.id beneath the root. Any missing view stops binding with a NullPointerException that
 * names that resource. The lookups run in a fixed order, so the first missing ID in that order is
 * the one reported. The two branding views are not kept as raw views; each is wrapped in its own
 * BrandingBinding. The result is built with the root cast to FrameLayout.
 */
package co.belrabex.hyperkyc.ui.face

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewbinding.ViewBindings

import co.belrabex.hyperkyc.BottomSheetBinding
import co.belrabex.hyperkyc.BrandingBinding
import co.belrabex.hyperkyc.R

import com.google.android.material.button.MaterialButton

object FaceViewBinder : Function1<View, BottomSheetBinding> {
    /**
     * rootView must be a FrameLayout because it is cast at the end; any other root type fails with
     * a ClassCastException, and only after every lookup has succeeded.
     */
    override fun invoke(rootView: View): BottomSheetBinding {
        val id = R.id.bottomSheetBranding
        // The elvis branch turns a null lookup into an exception whose message holds the full
        // resource name, in package:id/name form, rather than a bare integer ID.
        val brandingBottomSheet = ViewBindings.findChildViewById<View>(rootView, id)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id))
        // The found view goes to BrandingBinding.bind at once, so whatever that call needs from it
        // is checked before the remaining lookups run.
        val brandingBottomSheetBinding = BrandingBinding.bind(brandingBottomSheet)
        val id1 = R.id.btnRetakeBottomSheet
        val btnRetakeBottomSheet = ViewBindings.findChildViewById<MaterialButton>(rootView, id1)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id1))

        val id2 = R.id.contentContainer
        val contentContainer = ViewBindings.findChildViewById<LinearLayout>(rootView, id2)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id2))

        val id3 = R.id.errorBottomSheet
        val errorBottomSheet = ViewBindings.findChildViewById<CardView>(rootView, id3)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id3))

        val id4 = R.id.includeBranding
        val includeBranding = ViewBindings.findChildViewById<View>(rootView, id4)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id4))
        // This wraps the included branding block the same way, giving a second BrandingBinding
        // independent of the bottom-sheet one.
        val includeBrandingBinding = BrandingBinding.bind(includeBranding)
        val id5 = R.id.ivChevron
        val ivChevron = ViewBindings.findChildViewById<ImageView>(rootView, id5)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id5))

        val id6 = R.id.ivVolumeToggle
        val ivVolumeToggle = ViewBindings.findChildViewById<ImageView>(rootView, id6)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id6))

        val id7 = R.id.llControlsContainer
        val llControlsContainer = ViewBindings.findChildViewById<LinearLayout>(rootView, id7)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id7))

        val id8 = R.id.llErrorListContainer
        val llErrorListContainer = ViewBindings.findChildViewById<LinearLayout>(rootView, id8)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id8))

        val id9 = R.id.scrim
        val scrim = ViewBindings.findChildViewById<View>(rootView, id9)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id9))

        val id10 = R.id.tvBottomSheetTitle
        val tvBottomSheetTitle = ViewBindings.findChildViewById<TextView>(rootView, id10)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id10))

        val id11 = R.id.tvLanguage
        val tvLanguage = ViewBindings.findChildViewById<TextView>(rootView, id11)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id11))

        val id12 = R.id.viewContainer
        val viewContainer = ViewBindings.findChildViewById<FrameLayout>(rootView, id12)
            ?: throw NullPointerException("Missing required view with ID: "
                + rootView.resources.getResourceName(id12))
        // Arguments are positional, so reordering them or the BottomSheetBinding constructor's
        // parameters would silently swap views of the same type, such as the two BrandingBindings
        // or the two LinearLayouts.
        return BottomSheetBinding(
            rootView as FrameLayout,
            brandingBottomSheetBinding,
            btnRetakeBottomSheet,
            contentContainer,
            errorBottomSheet,
            includeBrandingBinding,
            ivChevron,
            llErrorListContainer,
            scrim,
            tvBottomSheetTitle,
            viewContainer
        )
    }
}
