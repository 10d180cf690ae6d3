package co.belrabex.hyperkyc

import android.view.ViewTreeObserver
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.button.MaterialButton
import co.belrabex.hyperkyc.ui.config.ThemeStyler

internal class ButtonImageLoadListener(
    private val button: MaterialButton,
    private val url: String,
    private val config: ThemeStyler,
    private val cornerRadius: Float,
    private val borderColor: String?
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first, so this runs only once; a zero-size button gets no image and nothing
        // retries.
        button.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Check if button has valid dimensions
        if (button.width <= 0 || button.height <= 0) return

        val request = ImageRequest.Builder(AppContext.appCtx)
            .data(url)
            .target(ButtonBackgroundTarget(config, button, cornerRadius, borderColor))
            .build()

        // Loading runs asynchronously; ButtonBackgroundTarget applies the corner radius and border
        // colour when the image arrives.
        Coil.imageLoader(AppContext.appCtx).enqueue(request)
    }
}
