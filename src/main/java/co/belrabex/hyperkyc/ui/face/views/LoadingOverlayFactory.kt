package co.belrabex.hyperkyc.ui.face.views

import co.belrabex.hyperkyc.CameraBinding
import co.belrabex.hyperkyc.LoadingOverlay

/** Builds the loading overlay from the binding's included progress layout. */
internal class LoadingOverlayFactory(
    val binding: CameraBinding,
) : () -> LoadingOverlay {
    /**
     * Each call builds a new overlay that wraps the same three views of faceProgressOverlay.
     */
    override fun invoke() = LoadingOverlay(
        overlay = binding.faceProgressOverlay.root,
        spinner = binding.faceProgressOverlay.hvLoadingIcon,
        text = binding.faceProgressOverlay.hvLoadingText,
    )
}
