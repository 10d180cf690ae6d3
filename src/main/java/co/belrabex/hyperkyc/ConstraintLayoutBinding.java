/*
 * Holds a ConstraintLayout root together with a TopBarBinding. It has no bind method, so callers
 * build it directly, and getRoot returns the stored root.
 */
package co.belrabex.hyperkyc;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ConstraintLayoutBinding implements ViewBinding {
    public final ConstraintLayout root;
    /**
     * The top bar binding exactly as passed to the constructor.
     */
    public final TopBarBinding topBar;

    // The second layout argument is accepted but not kept.
    public ConstraintLayoutBinding(ConstraintLayout root, ConstraintLayout topBar, TopBarBinding topBar2) {
        this.root = root;
        this.topBar = topBar2;
    }

    @Override
    public final View getRoot() {
        return this.root;
    }
}
