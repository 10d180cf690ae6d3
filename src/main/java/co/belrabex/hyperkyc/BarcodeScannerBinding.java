/*
 * Holds the barcode scanner screen's views in final fields: the camera container, port-hole
 * overlay, scanning indicator, title and subtitle texts and the Skip button. getRoot returns the
 * root. There is no bind method, so the caller finds each child and passes it in, and nothing here
 * checks them for null.
 */
package co.belrabex.hyperkyc;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import co.belrabex.hyperkyc.ui.barcode.overlay.BarcodePortHoleView;
import co.belrabex.hyperkyc.ui.barcode.views.ScanningIndicator;
import com.google.android.material.button.MaterialButton;

/** Binding of hk_view_barcode_scanner; BarcodeFragment looks the children up and builds it. */
public final class BarcodeScannerBinding implements ViewBinding {
    public final ConstraintLayout root;
    public final MaterialButton btnSkip;
    public final FrameLayout cameraContainer;
    public final ScanningIndicator scanningIndicator;
    public final BarcodePortHoleView squareOverlay;
    public final TextView tvSubtitle;
    public final TextView tvTitle;

    /**
     * Title and subtitle are both TextViews, so only the argument order tells them apart.
     */
    public BarcodeScannerBinding(ConstraintLayout root2, MaterialButton btnSkip2, FrameLayout cameraContainer2,
                                 ScanningIndicator scanningIndicator2, BarcodePortHoleView squareOverlay2,
                                 TextView tvSubtitle2, TextView tvTitle2) {
        this.root = root2;
        this.btnSkip = btnSkip2;
        this.cameraContainer = cameraContainer2;
        this.scanningIndicator = scanningIndicator2;
        this.squareOverlay = squareOverlay2;
        this.tvSubtitle = tvSubtitle2;
        this.tvTitle = tvTitle2;
    }

    @Override
    public final ConstraintLayout getRoot() {
        return this.root;
    }
}
