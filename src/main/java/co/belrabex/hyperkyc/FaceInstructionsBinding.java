/*
 * Binds the face-instructions screen. bind finds the proceed button, checks the top bar through
 * TopBarBinding.bind, then finds the Lottie animation, the subtitle and the title, in that order.
 * The passed view is cast to ConstraintLayout and kept as both root and layout. The first view
 * that cannot be found stops the walk and raises a NullPointerException naming its ID.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public final class FaceInstructionsBinding implements ViewBinding {
    public final MaterialButton btnProceed;
    public final LottieAnimationView lavFaceInstructions;
    public final ConstraintLayout layout;
    /**
     * Same object as layout when built through bind.
     */
    public final ConstraintLayout root;
    public final TextView tvSubtitle;
    public final TextView tvTitle;

    public FaceInstructionsBinding(ConstraintLayout root2, MaterialButton btnProceed2, LottieAnimationView lavFaceInstructions2, ConstraintLayout layout2, TextView tvSubtitle2, TextView tvTitle2) {
        this.root = root2;
        this.btnProceed = btnProceed2;
        this.lavFaceInstructions = lavFaceInstructions2;
        this.layout = layout2;
        this.tvSubtitle = tvSubtitle2;
        this.tvTitle = tvTitle2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static FaceInstructionsBinding bind(View view) {
        // id starts as btnProceed's ID, which covers a failure of the first lookup through the
        // outermost if's missing else branch.
        int id = R.id.btnProceed;
        // Each failure branch copies its own ID into id before falling to the shared throw. For
        // example, if btnProceed, the top bar and the animation are found but tvSubtitle is
        // missing, id becomes id4 and the message names tvSubtitle.
        MaterialButton btnProceed2 = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (btnProceed2 != null) {
            int id2 = R.id.hkLayoutTopBar;
            View hkLayoutTopBar = ViewBindings.findChildViewById(view, id2);
            if (hkLayoutTopBar != null) {
                // Binding only validates the top bar; the result is not kept.
                TopBarBinding.bind(hkLayoutTopBar);
                int id3 = R.id.lavFaceInstructions;
                LottieAnimationView lavFaceInstructions2 = (LottieAnimationView) ViewBindings.findChildViewById(view, id3);
                if (lavFaceInstructions2 != null) {
                    // The cast happens before the text lookups, so a root that is not a
                    // ConstraintLayout throws ClassCastException here instead.
                    ConstraintLayout layout2 = (ConstraintLayout) view;
                    int id4 = R.id.tvSubtitle;
                    TextView tvSubtitle2 = (TextView) ViewBindings.findChildViewById(view, id4);
                    if (tvSubtitle2 != null) {
                        int id5 = R.id.tvTitle;
                        TextView tvTitle2 = (TextView) ViewBindings.findChildViewById(view, id5);
                        if (tvTitle2 != null) {
                            // layout2 fills both the root and layout slots.
                            return new FaceInstructionsBinding(layout2, btnProceed2, lavFaceInstructions2, layout2, tvSubtitle2, tvTitle2);
                        }
                        id = id5;
                    } else {
                        id = id4;
                    }
                } else {
                    id = id3;
                }
            } else {
                id = id2;
            }
        }
        // The resource name comes from the passed view's resources, in the package:id/name form.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
