/*
 * Binds the barcode fragment's layout. bind finds the container and the branding footer among the
 * root's children and builds the binding, with the footer wrapped in its own BrandingBinding. The
 * constructor just stores its arguments; bind is the path that checks them.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** Binding of hk_fragment_barcode: the state container and the branding footer. */
public final class BarcodeFragmentBinding implements ViewBinding {
    public final LinearLayout root;
    public final FrameLayout container;
    public final BrandingBinding layoutBranding;

    public BarcodeFragmentBinding(LinearLayout root2, FrameLayout container2, BrandingBinding layoutBranding2) {
        this.root = root2;
        this.container = container2;
        this.layoutBranding = layoutBranding2;
    }

    @Override
    public final LinearLayout getRoot() {
        return this.root;
    }

    /**
     * id always holds the id being looked up, so the exception names the view that was missing.
     * With the container present but no layoutBranding, the message names layoutBranding.
     */
    public static BarcodeFragmentBinding bind(View rootView) {
        int id = R.id.container;
        FrameLayout container2 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (container2 != null) {
            id = R.id.layoutBranding;
            View layoutBranding2 = ViewBindings.findChildViewById(rootView, id);
            if (layoutBranding2 != null) {
                // The root itself is cast to LinearLayout, so a layout with another root type
                // throws ClassCastException here.
                return new BarcodeFragmentBinding((LinearLayout) rootView, container2, BrandingBinding.bind(layoutBranding2));
            }
        }
        // Reached when either lookup returns null; a missing container ends the search before the
        // footer is looked for.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
