/*
 * Binds the web-view screen layout by looking up each required child view by ID. It wraps the
 * views in a ScreenBinding, and the top bar gets its own nested binding. A missing view stops the
 * binding at once with an exception that names the view's resource.
 */
package co.belrabex.hyperkyc

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import android.widget.ProgressBar
import android.webkit.WebView

internal object WebviewBindingFunction : (View) -> ScreenBinding {
    override fun invoke(view: View): ScreenBinding {
        val id = R.id.btnRetry
        // missing returns Nothing, so the elvis operator throws instead of going on with a null
        // view.
        val btnRetry = ViewBindings.findChildViewById<View>(view, id) ?: return view.missing(id)
        val id2 = R.id.hk_layout_top_bar
        val topBar = ViewBindings.findChildViewById<View>(view, id2) ?: return view.missing(id2)
        // The top bar is a nested layout, so it is bound as a whole through TopBarBinding.
        val topBarBinding = TopBarBinding.bind(topBar)
        val id3 = R.id.pbLoading
        val pbLoading = ViewBindings.findChildViewById<View>(view, id3) ?: return view.missing(id3)
        val id4 = R.id.tvRetryTitle
        val tvRetryTitle = ViewBindings.findChildViewById<View>(view, id4) ?: return view.missing(id4)
        val id5 = R.id.webView
        val webView = ViewBindings.findChildViewById<View>(view, id5) ?: return view.missing(id5)
        // These casts assume the root is a ConstraintLayout and each child has the listed type,
        // otherwise ClassCastException is thrown.
        return ScreenBinding(
            view as ConstraintLayout,
            btnRetry as MaterialButton,
            topBarBinding,
            pbLoading as ProgressBar,
            tvRetryTitle as MaterialTextView,
            webView as WebView
        )
    }

    /**
     * The message uses the resource name rather than the number, so the missing view can be
     * identified.
     */
    private fun View.missing(id: Int): Nothing =
        throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
}
