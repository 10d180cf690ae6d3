/*
 * Holds fixed references to the views of one layout so callers reach them by field instead of
 * lookup; the constructor stores each given view and getRoot hands back the outer frame.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/** The selfie retake host: a scrim and an error bottom sheet over the view container. */
public final class BottomSheetBinding implements ViewBinding {
    public final FrameLayout root;
    /**
     * A nested binding for a branding layout, kept apart from includeBranding below, so code that
     * styles branding may need to touch both fields.
     */
    public final BrandingBinding bottomSheetBranding;
    public final MaterialButton btnRetakeBottomSheet;
    public final LinearLayout contentContainer;
    public final CardView errorBottomSheet;
    public final BrandingBinding includeBranding;
    public final ImageView ivChevron;
    public final LinearLayout llErrorListContainer;
    public final View scrim;
    public final TextView tvBottomSheetTitle;
    public final FrameLayout viewContainer;

    /**
     * Arguments map one-to-one onto the fields in declaration order, with no checks, so a null
     * view is stored as given.
     */
    public BottomSheetBinding(FrameLayout root2, BrandingBinding bottomSheetBranding2, MaterialButton btnRetakeBottomSheet2, LinearLayout contentContainer2, CardView errorBottomSheet2, BrandingBinding includeBranding2, ImageView ivChevron2, LinearLayout llErrorListContainer2, View scrim2, TextView tvBottomSheetTitle2, FrameLayout viewContainer2) {
        this.root = root2;
        this.bottomSheetBranding = bottomSheetBranding2;
        this.btnRetakeBottomSheet = btnRetakeBottomSheet2;
        this.contentContainer = contentContainer2;
        this.errorBottomSheet = errorBottomSheet2;
        this.includeBranding = includeBranding2;
        this.ivChevron = ivChevron2;
        this.llErrorListContainer = llErrorListContainer2;
        this.scrim = scrim2;
        this.tvBottomSheetTitle = tvBottomSheetTitle2;
        this.viewContainer = viewContainer2;
    }

    @Override
    public final View getRoot() {
        // Returns the FrameLayout passed first to the constructor, which ViewBinding callers treat
        // as the layout's top view.
        return this.root;
    }
}
