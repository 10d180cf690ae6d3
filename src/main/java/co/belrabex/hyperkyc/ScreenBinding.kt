/*
 * Groups the web-view module screen's views, including the nested top bar binding, as read-only
 * properties set once through the constructor; getRoot returns the root ConstraintLayout typed as
 * View, as ViewBinding requires.
 */
package co.belrabex.hyperkyc

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/** Views of the web-view module screen (hk_fragment_web_view), bound by [WebviewBindingFunction]. */
class ScreenBinding(
    val root: ConstraintLayout,
    val btnRetry: MaterialButton,
    val hkLayoutTopBar: TopBarBinding,
    val pbLoading: ProgressBar,
    val tvRetryTitle: MaterialTextView,
    val webView: WebView,
) : ViewBinding {
    override fun getRoot(): View = root
}
