package co.belrabex.hyperkyc.ui.doc.views

import co.belrabex.hyperkyc.LoadingOverlay
import co.belrabex.hyperkyc.PageViewerBinding

/**
 * Factory that creates a [LoadingOverlay] from [PageViewerBinding].
 * Each call creates a fresh instance (view references from the current binding).
 */
internal class ProcessingOverlayFactory(
    private val binding: PageViewerBinding,
) : () -> LoadingOverlay {
    /**
     * Each call wraps the binding's current overlay views, so all overlays from one factory drive
     * the same views.
     */
    override fun invoke(): LoadingOverlay = LoadingOverlay(
        overlay = binding.imageProcessingOverlay,
        spinner = binding.ivProcessingSpinner,
        text = binding.tvProcessingText,
    )
}
