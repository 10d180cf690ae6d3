package co.belrabex.hyperkyc

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/** View helpers shared by the module screens. */
object ViewUtils {
    /** One full turn a second, repeated until cleared: the loading spinners' animation. */
    val rotateAnimation: Lazy<Animation> = lazy {
        RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000L
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    /** Brings a WebView back when its screen returns to the front (e.g. from the system settings). */
    fun cleanUpWebView(webView: WebView) {
        webView.onResume()
        webView.resumeTimers()
    }

    /**
     * Takes a screen out of its container at once, so a next change within the fade finds only the current
     * screen there; when [animate] it fades out on the container's overlay.
     */
    fun exit(view: View, animate: Boolean) {
        val parent = view.parent as? ViewGroup ?: return
        if (!animate) return parent.removeView(view)
        parent.overlay.add(view)
        view.animate().alpha(0f).setDuration(200L).withEndAction { parent.overlay.remove(view) }.start()
    }

    /** Shows a screen just added to its container, fading it in when [animate]. */
    fun enter(view: View, animate: Boolean) {
        if (animate) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(200L).start()
        }
    }

    /** Detaches a WebView from its parent and frees it; it cannot be used afterwards. */
    fun destroyWebView(webView: WebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.removeAllViews()
        webView.destroy()
    }
}

private const val DEBOUNCE_INTERVAL_MS = 500L

/** Click listener that ignores a tap coming within [DEBOUNCE_INTERVAL_MS] of the last one taken. */
fun View.setDebouncedClick(action: (View) -> Unit) {
    var lastClickAt = -DEBOUNCE_INTERVAL_MS
    setOnClickListener { view ->
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - lastClickAt >= DEBOUNCE_INTERVAL_MS) {
            lastClickAt = now
            action(view)
        }
    }
}
