/*
 * Binds the camera screen's view tree into typed fields. bind walks the required children in a
 * fixed order and builds a LoadingOverlayBinding from the progress overlay's own children. It
 * checks the top bar through TopBarBinding.bind, then passes every view it found to the
 * constructor. The passed view is cast to ConstraintLayout and serves as both root and
 * contentLayout. The first missing view ends the walk with a NullPointerException naming that
 * view's ID.
 */
package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.belrabex.hyperkyc.ui.face.overlay.FacePortHoleView;

public final class CameraBinding implements ViewBinding {
    public final FrameLayout cameraContainer;
    public final ConstraintLayout contentLayout;
    public final FacePortHoleView cutoutOverlay;
    /**
     * Built inside bind from the overlay FrameLayout and its loading icon and text, not looked up
     * as one finished object.
     */
    public final LoadingOverlayBinding faceProgressOverlay;
    public final ImageView ivCaptureButton;
    public final ImageView ivSelfieOverlay;
    public final ConstraintLayout root;
    public final TextView tvAlertText;
    public final TextView tvStatus;

    public CameraBinding(ConstraintLayout root2, FrameLayout cameraContainer2, FacePortHoleView cutoutOverlay2, LoadingOverlayBinding faceProgressOverlay2, ImageView ivCaptureButton2, ImageView ivSelfieOverlay2, ConstraintLayout contentLayout2, TextView tvAlertText2, TextView tvStatus2) {
        this.root = root2;
        this.cameraContainer = cameraContainer2;
        this.cutoutOverlay = cutoutOverlay2;
        this.faceProgressOverlay = faceProgressOverlay2;
        this.ivCaptureButton = ivCaptureButton2;
        this.ivSelfieOverlay = ivSelfieOverlay2;
        this.contentLayout = contentLayout2;
        this.tvAlertText = tvAlertText2;
        this.tvStatus = tvStatus2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static CameraBinding bind(View view) {
        // id starts as cameraContainer's ID, which covers a failure of the very first lookup,
        // because the outermost if has no else branch.
        int id = R.id.cameraContainer;
        // Each lookup runs only if the previous one succeeded. On a failed branch id takes the
        // failing ID, so the single throw at the end names the first view not found. For example,
        // if cameraContainer and cutoutOverlay are found but faceProgressOverlay is not, id
        // becomes id3 and the message names faceProgressOverlay.
        FrameLayout cameraContainer2 = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (cameraContainer2 != null) {
            int id2 = R.id.cutoutOverlay;
            FacePortHoleView cutoutOverlay2 = (FacePortHoleView) ViewBindings.findChildViewById(view, id2);
            if (cutoutOverlay2 != null) {
                int id3 = R.id.faceProgressOverlay;
                View faceProgressOverlay2 = ViewBindings.findChildViewById(view, id3);
                if (faceProgressOverlay2 != null) {
                    // The overlay's root must be a FrameLayout, or this cast throws
                    // ClassCastException.
                    FrameLayout root2 = (FrameLayout) faceProgressOverlay2;
                    int id4 = R.id.hv_loading_icon;
                    // The icon and text lookups search inside the overlay, not the whole screen.
                    ImageView hvLoadingIcon = (ImageView) ViewBindings.findChildViewById(faceProgressOverlay2, id4);
                    if (hvLoadingIcon != null) {
                        int id5 = R.id.hv_loading_text;
                        TextView hvLoadingText = (TextView) ViewBindings.findChildViewById(faceProgressOverlay2, id5);
                        if (hvLoadingText != null) {
                            LoadingOverlayBinding loadingOverlay = new LoadingOverlayBinding(root2, hvLoadingIcon, hvLoadingText);
                            int id6 = R.id.hkLayoutTopBar;
                            View hkLayoutTopBar = ViewBindings.findChildViewById(view, id6);
                            if (hkLayoutTopBar != null) {
                                // Binding only validates the top bar; the result is not kept.
                                TopBarBinding.bind(hkLayoutTopBar);
                                int id7 = R.id.ivCaptureButton;
                                ImageView ivCaptureButton2 = (ImageView) ViewBindings.findChildViewById(view, id7);
                                if (ivCaptureButton2 != null) {
                                    int id8 = R.id.ivSelfieOverlay;
                                    ImageView ivSelfieOverlay2 = (ImageView) ViewBindings.findChildViewById(view, id8);
                                    if (ivSelfieOverlay2 != null) {
                                        // The root doubles as the content layout, so the passed
                                        // view must be a ConstraintLayout. The cast runs before
                                        // the text lookups, so a wrong root type fails here first.
                                        ConstraintLayout contentLayout2 = (ConstraintLayout) view;
                                        int id9 = R.id.tvAlertText;
                                        TextView tvAlertText2 = (TextView) ViewBindings.findChildViewById(view, id9);
                                        if (tvAlertText2 != null) {
                                            int id10 = R.id.tvStatus;
                                            TextView tvStatus2 = (TextView) ViewBindings.findChildViewById(view, id10);
                                            if (tvStatus2 != null) {
                                                // contentLayout2 is passed twice, so root and
                                                // contentLayout refer to the same object.
                                                return new CameraBinding(contentLayout2, cameraContainer2, cutoutOverlay2, loadingOverlay, ivCaptureButton2, ivSelfieOverlay2, contentLayout2, tvAlertText2, tvStatus2);
                                            }
                                            id = id10;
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
                            // A missing overlay child throws at once instead of falling through to
                            // the shared throw. Its resource name is resolved through the
                            // overlay's resources.
                            throw new NullPointerException("Missing required view with ID: ".concat(faceProgressOverlay2.getResources().getResourceName(id5)));
                        }
                    } else {
                        throw new NullPointerException("Missing required view with ID: ".concat(faceProgressOverlay2.getResources().getResourceName(id4)));
                    }
                } else {
                    id = id3;
                }
            } else {
                id = id2;
            }
        }
        // This is the single exit for every missing view outside the overlay. It builds a message
        // such as "Missing required view with ID: " followed by the package:id/name form that
        // getResourceName returns.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
