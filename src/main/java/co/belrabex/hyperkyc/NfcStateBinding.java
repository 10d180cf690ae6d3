/*
 * Inflates the NFC status layout into a parent and binds its status image, progress wheel and
 * status text. inflate builds the view detached, adds it to the parent itself, then looks up the
 * three children in order. The first missing child raises a NullPointerException naming its ID.
 */
package co.belrabex.hyperkyc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.belrabex.hyperkyc.ui.nfc.HKNFCProgressWheel;

public final class NfcStateBinding implements ViewBinding {
    public final LinearLayout root;
    public final HKNFCProgressWheel progressWheel;
    public final ImageView statusImage;
    public final TextView statusText;

    public NfcStateBinding(LinearLayout root2, ImageView statusImage2, HKNFCProgressWheel progressWheel2, TextView statusText2) {
        this.root = root2;
        this.statusImage = statusImage2;
        this.progressWheel = progressWheel2;
        this.statusText = statusText2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }

    public static NfcStateBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so inflate returns the layout's own root rather than parent. That
        // root is the view the lookups search and the LinearLayout cast needs.
        View root2 = inflater.inflate(R.layout.hk_view_nfc_ui_state, parent, false);
        // Adding happens before the lookups, so the parent already holds the view if a later
        // lookup throws.
        parent.addView(root2);
        // id starts as status_image's ID, so a failure of the first lookup is reported through the
        // shared throw.
        int id = R.id.status_image;
        ImageView statusImage2 = (ImageView) ViewBindings.findChildViewById(root2, id);
        if (statusImage2 != null) {
            int id2 = R.id.status_progress;
            HKNFCProgressWheel progressWheel2 = (HKNFCProgressWheel) ViewBindings.findChildViewById(root2, id2);
            if (progressWheel2 != null) {
                int id3 = R.id.status_text;
                TextView statusText2 = (TextView) ViewBindings.findChildViewById(root2, id3);
                if (statusText2 != null) {
                    // The inflated root must be a LinearLayout for this cast.
                    return new NfcStateBinding((LinearLayout) root2, statusImage2, progressWheel2, statusText2);
                }
                // Only the status_text lookup can fail here; for example, image and wheel found
                // but text missing gives id3 and a message naming status_text.
                id = id3;
            } else {
                id = id2;
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(root2.getResources().getResourceName(id)));
    }
}
