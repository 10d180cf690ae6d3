/*
 * Wraps the face fragment's layout as a ViewBinding. bind finds the container frame and the two
 * branding includes by id, binds each include through BrandingBinding.bind, and uses the passed
 * view as root.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** Binding of hk_fragment_face: the screen container between the logo and the footer branding. */
public final class HkFragmentFaceBinding implements ViewBinding {
    public final LinearLayout root;
    public final LinearLayout contentContainer;
    public final FrameLayout container;
    public final BrandingBinding hyperKYCLogo;
    public final BrandingBinding footerLayout;

    public HkFragmentFaceBinding(LinearLayout root2, FrameLayout container2, BrandingBinding hyperKYCLogo2, BrandingBinding footerLayout2) {
        this.root = root2;
        // contentContainer is the same LinearLayout as root, not a separate child view.
        this.contentContainer = root2;
        this.container = container2;
        this.hyperKYCLogo = hyperKYCLogo2;
        this.footerLayout = footerLayout2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static HkFragmentFaceBinding bind(View view) {
        // id always holds the last id looked up, so the exception names the first required view
        // that was missing. The view passed in must itself be a LinearLayout, or the cast fails.
        int id = R.id.container;
        FrameLayout container2 = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (container2 != null) {
            id = R.id.hyperKYCLogo;
            View logo = ViewBindings.findChildViewById(view, id);
            if (logo != null) {
                id = R.id.footerLayout;
                View footer = ViewBindings.findChildViewById(view, id);
                if (footer != null) {
                    return new HkFragmentFaceBinding((LinearLayout) view, container2, BrandingBinding.bind(logo), BrandingBinding.bind(footer));
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
