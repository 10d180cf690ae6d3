/*
 * Binds a top bar of back, client-logo and close image views under a ConstraintLayout root. bind
 * looks up the three images in order and casts the passed view to ConstraintLayout. The screen
 * bindings here call it and drop the result, so it acts as a completeness check for the top bar. A
 * missing image raises a NullPointerException naming its ID.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TopBarBinding implements ViewBinding {
    public final ConstraintLayout root;
    public final ImageView ivBack;
    public final ImageView ivClientLogo;
    public final ImageView ivClose;

    public TopBarBinding(ConstraintLayout root2, ImageView ivBack2, ImageView ivClientLogo2, ImageView ivClose2) {
        this.root = root2;
        this.ivBack = ivBack2;
        this.ivClientLogo = ivClientLogo2;
        this.ivClose = ivClose2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static TopBarBinding bind(View rootView) {
        // id starts as ivBack's ID, so a failure of the first lookup is reported through the
        // shared throw.
        int id = R.id.ivBack;
        // Each failure branch records its ID; for example, ivBack found but ivClientLogo missing
        // sets id to id2 and the message names ivClientLogo.
        ImageView ivBack2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivBack2 != null) {
            int id2 = R.id.ivClientLogo;
            ImageView ivClientLogo2 = (ImageView) ViewBindings.findChildViewById(rootView, id2);
            if (ivClientLogo2 != null) {
                int id3 = R.id.ivClose;
                ImageView ivClose2 = (ImageView) ViewBindings.findChildViewById(rootView, id3);
                if (ivClose2 != null) {
                    // The cast runs only after all three images are found, so a root that is not a
                    // ConstraintLayout throws ClassCastException only when the children exist.
                    return new TopBarBinding((ConstraintLayout) rootView, ivBack2, ivClientLogo2, ivClose2);
                }
                id = id3;
            } else {
                id = id2;
            }
        }
        // The name is resolved through rootView's resources in the package:id/name form.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
