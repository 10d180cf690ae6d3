/*
 * Keeps the overlay's root frame and its icon and text as final fields set once in the
 * constructor, so callers reach them without lookups.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/** The loading overlay of the selfie capture screen: a spinner icon and a text. */
public final class LoadingOverlayBinding implements ViewBinding {
    public final FrameLayout root;
    public final ImageView hvLoadingIcon;
    public final TextView hvLoadingText;

    public LoadingOverlayBinding(FrameLayout root2, ImageView hvLoadingIcon2, TextView hvLoadingText2) {
        this.root = root2;
        this.hvLoadingIcon = hvLoadingIcon2;
        this.hvLoadingText = hvLoadingText2;
    }

    /**
     * Returns the FrameLayout typed as View, as the ViewBinding interface declares, so the whole
     * overlay can be attached or shown at once.
     */
    @Override
    public final View getRoot() {
        return this.root;
    }
}
