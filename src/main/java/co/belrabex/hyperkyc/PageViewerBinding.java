/*
 * Binds a ConstraintLayout screen holding two MaterialButtons, two CardViews, two floating action
 * buttons, a FrameLayout overlay, two image views and five text views. bind looks up fifteen
 * required children in a fixed order, including the top bar, which it validates through
 * TopBarBinding.bind. It casts the passed view to ConstraintLayout for use as both root and
 * layout. Lookup stops at the first missing child, and a single NullPointerException names its ID.
 * Otherwise the constructor receives every view found.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;

public final class PageViewerBinding implements ViewBinding {
    public final MaterialButton btnPrimary;
    public final MaterialButton btnSecondary;
    /**
     * Found by its own ID; tvError is looked up from the root, so bind does not check that the
     * text sits inside this card.
     */
    public final CardView cvError;
    public final CardView cvPdfPageSwitcher;
    public final FloatingActionButton fabNext;
    public final FloatingActionButton fabPrevious;
    /**
     * Found by its own ID. ivProcessingSpinner and tvProcessingText are located from the root too,
     * so bind does not check that they are inside this overlay.
     */
    public final FrameLayout imageProcessingOverlay;
    /**
     * Typed as ShapeableImageView, so the cast in bind throws ClassCastException if the view under
     * this ID is of another class.
     */
    public final ShapeableImageView ivCapturedImage;
    public final ImageView ivProcessingSpinner;
    /**
     * Same object as root after bind.
     */
    public final ConstraintLayout layout;
    public final ConstraintLayout root;
    public final TextView tvDescription;
    public final TextView tvError;
    public final TextView tvPage;
    public final TextView tvProcessingText;
    public final TextView tvTitle;

    /**
     * Plain assignment of all sixteen references in argument order, with no checks. Only bind
     * guarantees that the views exist.
     */
    public PageViewerBinding(ConstraintLayout root2, MaterialButton btnPrimary2, MaterialButton btnSecondary2, CardView cvError2, CardView cvPdfPageSwitcher2, FloatingActionButton fabNext2, FloatingActionButton fabPrevious2, FrameLayout imageProcessingOverlay2, ShapeableImageView ivCapturedImage2, ImageView ivProcessingSpinner2, ConstraintLayout layout2, TextView tvDescription2, TextView tvError2, TextView tvPage2, TextView tvProcessingText2, TextView tvTitle2) {
        this.root = root2;
        this.btnPrimary = btnPrimary2;
        this.btnSecondary = btnSecondary2;
        this.cvError = cvError2;
        this.cvPdfPageSwitcher = cvPdfPageSwitcher2;
        this.fabNext = fabNext2;
        this.fabPrevious = fabPrevious2;
        this.imageProcessingOverlay = imageProcessingOverlay2;
        this.ivCapturedImage = ivCapturedImage2;
        this.ivProcessingSpinner = ivProcessingSpinner2;
        this.layout = layout2;
        this.tvDescription = tvDescription2;
        this.tvError = tvError2;
        this.tvPage = tvPage2;
        this.tvProcessingText = tvProcessingText2;
        this.tvTitle = tvTitle2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static PageViewerBinding bind(View view) {
        // id starts as btnPrimary's ID, which covers a failure of the very first lookup, since the
        // outermost if has no else branch.
        int id = R.id.btnPrimary;
        // Each lookup runs only if every earlier one succeeded. On failure id takes the failing
        // ID, so the throw after the chain reports it. For example, if everything through
        // fabPrevious is found but the top bar is missing, id becomes id7 and the message names
        // hkLayoutTopBar.
        MaterialButton btnPrimary2 = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (btnPrimary2 != null) {
            int id2 = R.id.btnSecondary;
            MaterialButton btnSecondary2 = (MaterialButton) ViewBindings.findChildViewById(view, id2);
            if (btnSecondary2 != null) {
                int id3 = R.id.cvError;
                CardView cvError2 = (CardView) ViewBindings.findChildViewById(view, id3);
                if (cvError2 != null) {
                    int id4 = R.id.cvPdfPageSwitcher;
                    CardView cvPdfPageSwitcher2 = (CardView) ViewBindings.findChildViewById(view, id4);
                    if (cvPdfPageSwitcher2 != null) {
                        int id5 = R.id.fabNext;
                        FloatingActionButton fabNext2 = (FloatingActionButton) ViewBindings.findChildViewById(view, id5);
                        if (fabNext2 != null) {
                            int id6 = R.id.fabPrevious;
                            FloatingActionButton fabPrevious2 = (FloatingActionButton) ViewBindings.findChildViewById(view, id6);
                            if (fabPrevious2 != null) {
                                int id7 = R.id.hkLayoutTopBar;
                                View hkLayoutTopBar = ViewBindings.findChildViewById(view, id7);
                                // The top bar must exist and must itself pass TopBarBinding.bind.
                                // A top bar missing one of its images throws from there with that
                                // image's ID.
                                if (hkLayoutTopBar != null) {
                                    // Binding only validates the top bar; the result is not kept.
                                    TopBarBinding.bind(hkLayoutTopBar);
                                    int id8 = R.id.imageProcessingOverlay;
                                    FrameLayout imageProcessingOverlay2 = (FrameLayout) ViewBindings.findChildViewById(view, id8);
                                    if (imageProcessingOverlay2 != null) {
                                        int id9 = R.id.ivCapturedImage;
                                        ShapeableImageView ivCapturedImage2 = (ShapeableImageView) ViewBindings.findChildViewById(view, id9);
                                        if (ivCapturedImage2 != null) {
                                            int id10 = R.id.ivProcessingSpinner;
                                            ImageView ivProcessingSpinner2 = (ImageView) ViewBindings.findChildViewById(view, id10);
                                            if (ivProcessingSpinner2 != null) {
                                                // The cast runs before the five text lookups, so a
                                                // root that is not a ConstraintLayout throws
                                                // ClassCastException even when a later text view is
                                                // also missing.
                                                ConstraintLayout layout2 = (ConstraintLayout) view;
                                                int id11 = R.id.tvDescription;
                                                TextView tvDescription2 = (TextView) ViewBindings.findChildViewById(view, id11);
                                                if (tvDescription2 != null) {
                                                    int id12 = R.id.tvError;
                                                    TextView tvError2 = (TextView) ViewBindings.findChildViewById(view, id12);
                                                    if (tvError2 != null) {
                                                        int id13 = R.id.tvPage;
                                                        TextView tvPage2 = (TextView) ViewBindings.findChildViewById(view, id13);
                                                        if (tvPage2 != null) {
                                                            int id14 = R.id.tvProcessingText;
                                                            TextView tvProcessingText2 = (TextView) ViewBindings.findChildViewById(view, id14);
                                                            if (tvProcessingText2 != null) {
                                                                int id15 = R.id.tvTitle;
                                                                TextView tvTitle2 = (TextView) ViewBindings.findChildViewById(view, id15);
                                                                if (tvTitle2 != null) {
                                                                    // layout2 is passed as both root and layout. The
                                                                    // arguments follow the constructor's order, so
                                                                    // swapping two of the same type would not be caught
                                                                    // by the compiler.
                                                                    return new PageViewerBinding(layout2, btnPrimary2, btnSecondary2, cvError2, cvPdfPageSwitcher2, fabNext2, fabPrevious2, imageProcessingOverlay2, ivCapturedImage2, ivProcessingSpinner2, layout2, tvDescription2, tvError2, tvPage2, tvProcessingText2, tvTitle2);
                                                                }
                                                                // Only tvTitle can have failed at this depth; every
                                                                // deeper failure is assigned in the else branches
                                                                // that follow.
                                                                id = id15;
                                                            } else {
                                                                id = id14;
                                                            }
                                                        } else {
                                                            id = id13;
                                                        }
                                                    } else {
                                                        id = id12;
                                                    }
                                                } else {
                                                    id = id11;
                                                }
                                            } else {
                                                id = id10;
                                            }
                                        } else {
                                            id = id9;
                                        }
                                    } else {
                                        id = id8;
                                    }
                                } else {
                                    id = id7;
                                }
                            } else {
                                id = id6;
                            }
                        } else {
                            id = id5;
                        }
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
        // This single exit serves all fifteen lookups. It resolves the failing ID through the
        // passed view's resources into the package:id/name form.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
