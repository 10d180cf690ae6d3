/*
 * Applies edge-to-edge padding to a content view on Android 15 and later, but only when the app
 * targets SDK 35 or higher. enableEdgeToEdge saves the view's starting padding under a view tag
 * and installs an insets listener. applyWindowInsetsPadding then sets the padding to that saved
 * value plus the current system-bar and keyboard insets.
 */
package co.belrabex.hyperkyc

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object EdgeToEdgeHelper {
    fun enableEdgeToEdge(
        window: Window,
        contentView: View,
        paddingTag: Int,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && contentView.context.applicationInfo.targetSdkVersion >= 35) {
            // Remember the original padding once so insets are not added repeatedly
            if (contentView.getTag(paddingTag) == null) {
                contentView.setTag(
                    paddingTag,
                    Rect(
                        contentView.paddingLeft,
                        contentView.paddingTop,
                        contentView.paddingRight,
                        contentView.paddingBottom,
                    ),
                )
            }

            ViewCompat.setOnApplyWindowInsetsListener(contentView) { v: View, insets: WindowInsetsCompat ->
                applyWindowInsetsPadding(paddingTag, v, insets)
            }
        }
    }

    fun applyWindowInsetsPadding(paddingTag: Int, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The tag must already hold a Rect from enableEdgeToEdge, or this cast throws. Starting
        // from the saved padding keeps the result stable: a top of 16 plus a 24 status bar gives
        // 40 on every dispatch, not 64 on the second.
        val oldPadding = v.getTag(paddingTag) as Rect
        val systemBarInsetsIME = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        v.setPadding(
            oldPadding.left + systemBarInsetsIME.left,
            oldPadding.top + systemBarInsetsIME.top,
            oldPadding.right + systemBarInsetsIME.right,
            oldPadding.bottom + systemBarInsetsIME.bottom,
        )
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
