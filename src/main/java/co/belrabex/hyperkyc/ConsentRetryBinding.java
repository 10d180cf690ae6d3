/*
 * Binds a screen holding consent controls and a retry panel into typed fields. bind looks up
 * twelve required children in a fixed order: four buttons, a checkbox, a content layout, the top
 * bar (checked through TopBarBinding.bind), a Lottie loader, the retry layout and three text
 * views. The passed view is cast to ConstraintLayout and stored as both root and layout. If any
 * lookup returns null, the walk stops and a NullPointerException names the first missing ID.
 * Otherwise the constructor receives the views that were found.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public final class ConsentRetryBinding implements ViewBinding {
    public final MaterialButton btnAccept;
    public final MaterialButton btnCancel;
    public final MaterialButton btnDecline;
    public final MaterialButton btnRetry;
    public final CheckBox cbConsent;
    /**
     * A child found by its own ID, distinct from root and layout, which are the passed view
     * itself.
     */
    public final ConstraintLayout contentLayout;
    public final LottieAnimationView lavConsentLoader;
    public final ConstraintLayout layout;
    public final ConstraintLayout retryLayout;
    /**
     * Same object as layout when built through bind, and the view getRoot returns.
     */
    public final ConstraintLayout root;
    /**
     * Holds the view with ID tvSubtitle, while title holds tvTitle. The retry title view is
     * checked by bind but kept in neither field.
     */
    public final TextView subtitle;
    public final TextView title;

    /**
     * Stores the references as given with no null checks. Only bind guarantees that each view
     * exists.
     */
    public ConsentRetryBinding(ConstraintLayout root2, MaterialButton btnAccept2, MaterialButton btnCancel2, MaterialButton btnDecline2, MaterialButton btnRetry2, CheckBox cbConsent2, ConstraintLayout contentLayout2, LottieAnimationView lavConsentLoader2, ConstraintLayout retryLayout2, ConstraintLayout layout2, TextView subtitle2, TextView title2) {
        this.root = root2;
        this.btnAccept = btnAccept2;
        this.btnCancel = btnCancel2;
        this.btnDecline = btnDecline2;
        this.btnRetry = btnRetry2;
        this.cbConsent = cbConsent2;
        this.contentLayout = contentLayout2;
        this.lavConsentLoader = lavConsentLoader2;
        this.retryLayout = retryLayout2;
        this.layout = layout2;
        this.subtitle = subtitle2;
        this.title = title2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static ConsentRetryBinding bind(View view) {
        // id starts as btnAccept's ID, so a failure of the first lookup still reports the right
        // view, since the outermost if has no else branch.
        int id = R.id.btnAccept;
        // Each lookup depends on the one before. On failure id takes the failing ID, so the one
        // throw after the chain reports it. For example, if the five views through cbConsent are
        // found but contentLayout is missing, id becomes id6 and the message names contentLayout.
        MaterialButton btnAccept2 = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (btnAccept2 != null) {
            int id2 = R.id.btnCancel;
            MaterialButton btnCancel2 = (MaterialButton) ViewBindings.findChildViewById(view, id2);
            if (btnCancel2 != null) {
                int id3 = R.id.btnDecline;
                MaterialButton btnDecline2 = (MaterialButton) ViewBindings.findChildViewById(view, id3);
                if (btnDecline2 != null) {
                    int id4 = R.id.btnRetry;
                    MaterialButton btnRetry2 = (MaterialButton) ViewBindings.findChildViewById(view, id4);
                    if (btnRetry2 != null) {
                        int id5 = R.id.cbConsent;
                        CheckBox cbConsent2 = (CheckBox) ViewBindings.findChildViewById(view, id5);
                        if (cbConsent2 != null) {
                            int id6 = R.id.contentLayout;
                            ConstraintLayout contentLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(view, id6);
                            if (contentLayout2 != null) {
                                int id7 = R.id.hkLayoutTopBar;
                                View hkLayoutTopBar = ViewBindings.findChildViewById(view, id7);
                                if (hkLayoutTopBar != null) {
                                    // Binding only validates the top bar; the result is not kept.
                                    TopBarBinding.bind(hkLayoutTopBar);
                                    int id8 = R.id.lavConsentLoader;
                                    LottieAnimationView lavConsentLoader2 = (LottieAnimationView) ViewBindings.findChildViewById(view, id8);
                                    if (lavConsentLoader2 != null) {
                                        int id9 = R.id.retryLayout;
                                        ConstraintLayout retryLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(view, id9);
                                        if (retryLayout2 != null) {
                                            // The cast runs before the three text lookups, so a
                                            // root that is not a ConstraintLayout throws
                                            // ClassCastException rather than the missing-view
                                            // NullPointerException.
                                            ConstraintLayout layout2 = (ConstraintLayout) view;
                                            // The retry title must be present but is not kept.
                                            int id10 = R.id.tvRetryTitle;
                                            TextView tvRetryTitle = (TextView) ViewBindings.findChildViewById(view, id10);
                                            if (tvRetryTitle != null) {
                                                int id11 = R.id.tvSubtitle;
                                                TextView tvSubtitle = (TextView) ViewBindings.findChildViewById(view, id11);
                                                if (tvSubtitle != null) {
                                                    int id12 = R.id.tvTitle;
                                                    TextView tvTitle = (TextView) ViewBindings.findChildViewById(view, id12);
                                                    if (tvTitle != null) {
                                                        // layout2 fills both the root and layout slots, and
                                                        // tvSubtitle and tvTitle map to subtitle and title.
                                                        return new ConsentRetryBinding(layout2, btnAccept2, btnCancel2, btnDecline2, btnRetry2, cbConsent2, contentLayout2, lavConsentLoader2, retryLayout2, layout2, tvSubtitle, tvTitle);
                                                    }
                                                    id = id12;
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
        // The resource name is resolved through the passed view's resources, giving the
        // package:id/name form of the first ID not found.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
