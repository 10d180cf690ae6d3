package co.belrabex.hyperkyc

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One screen of the selfie module over its inflated view. [start] styles it, binds it and starts
 * observing the view model; [stop] cancels what it observes.
 */
internal abstract class BaseBindingView<B : ViewBinding>(
    val binding: B,
    val viewModel: FaceCaptureViewModel,
    val uiConfigUtil: ThemeStyler,
) {
    var isBusy = false

    private var scope: CoroutineScope? = null

    open fun prepare() {}

    open fun setupViews() {}

    open fun setupListeners() {}

    open fun observeState() {}

    open fun setButtonsEnabled(enabled: Boolean) {}

    open fun cleanup() {}

    open fun start() {
        scope = MainScope()
        prepare()
        setupViews()
        setupListeners()
        observeState()
    }

    open fun stop() {
        scope?.cancel()
        scope = null
    }

    fun release() {
        stop()
        cleanup()
    }

    fun launchOnLifecycle(block: suspend CoroutineScope.() -> Unit): Job? = scope?.launch(block = block)

    /** Shows the image file in the screen's captured-image view. */
    fun loadImage(path: String) {
        binding.root.findViewById<ImageView>(R.id.ivCapturedImage)
            ?.setImageBitmap(java.io.File(path).inputStream().use { BitmapFactory.decodeStream(it) })
    }

    companion object {
        fun formatMessage(message: String): CharSequence =
            HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
