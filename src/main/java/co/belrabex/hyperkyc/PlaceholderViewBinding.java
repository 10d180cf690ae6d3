/*
 * Implements ViewBinding with no fields, and getRoot always returns null.
 */
package co.belrabex.hyperkyc;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class PlaceholderViewBinding implements ViewBinding {
    @Override
    public final View getRoot() {
        return null;
    }
}
