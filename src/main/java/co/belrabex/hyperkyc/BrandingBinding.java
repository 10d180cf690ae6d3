/*
 * Gives typed access to a LinearLayout root and its one required TextView child. bind casts the
 * passed view to LinearLayout and stores it as both the root and the branding layout, then looks
 * up the text view. getRoot returns that same view.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BrandingBinding implements ViewBinding {
    /**
     * Same object as rootLayout when built through bind.
     */
    public final LinearLayout brandingLayout;
    public final LinearLayout rootLayout;
    public final TextView tvBranding;

    public BrandingBinding(LinearLayout rootLayout2, LinearLayout brandingLayout2, TextView tvBranding2) {
        this.rootLayout = rootLayout2;
        this.brandingLayout = brandingLayout2;
        this.tvBranding = tvBranding2;
    }

    @Override
    public final View getRoot() {
        return this.rootLayout;
    }

    public static BrandingBinding bind(View view) {
        LinearLayout brandingLayout2 = (LinearLayout) view;
        TextView tvBranding2 = (TextView) ViewBindings.findChildViewById(view, R.id.tvBranding);
        if (tvBranding2 != null) {
            return new BrandingBinding(brandingLayout2, brandingLayout2, tvBranding2);
        }
        // Reached only when the text view lookup returns null; the message carries the resource
        // name of the ID, resolved through the passed view's resources.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.tvBranding)));
    }
}
