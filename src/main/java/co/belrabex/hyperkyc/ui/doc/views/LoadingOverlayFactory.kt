/*
 * Builds a LoadingOverlay from the included loading layout's root, spinner icon and text. Every
 * call wraps the same views in a new instance.
 */
package co.belrabex.hyperkyc.ui.doc.views

import co.belrabex.hyperkyc.DocCaptureBinding
import co.belrabex.hyperkyc.LoadingOverlay

internal class LoadingOverlayFactory(private val binding: DocCaptureBinding) : () -> LoadingOverlay {
    override fun invoke(): LoadingOverlay = LoadingOverlay(
        overlay = binding.loadingOverlay.root,
        spinner = binding.loadingOverlay.hvLoadingIcon,
        text = binding.loadingOverlay.hvLoadingText
    )
}
