/*
 * Holds the barcode instruction screen's views so callers reach them through fields instead of
 * repeated lookups; the constructor only stores the references it is given, and getRoot returns
 * the layout that contains them all.
 */
package co.belrabex.hyperkyc;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

/** Binding of hk_view_barcode_instruction; BarcodeFragment looks the children up and builds it. */
public final class InstructionsBinding implements ViewBinding {
    public final ConstraintLayout root;
    public final MaterialButton btnProceed;
    public final LottieAnimationView lavInstructions;
    public final TextView tvSubtitle;
    public final TextView tvTitle;

    /**
     * Stores each argument unchanged with no null checks, so a missing child shows up only when
     * its field is first used.
     */
    public InstructionsBinding(ConstraintLayout root2, MaterialButton btnProceed2, LottieAnimationView lavInstructions2,
                               TextView tvSubtitle2, TextView tvTitle2) {
        this.root = root2;
        this.btnProceed = btnProceed2;
        this.lavInstructions = lavInstructions2;
        this.tvSubtitle = tvSubtitle2;
        this.tvTitle = tvTitle2;
    }

    @Override
    public final ConstraintLayout getRoot() {
        return this.root;
    }
}
