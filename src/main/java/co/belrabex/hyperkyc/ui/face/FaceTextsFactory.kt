/*
 * Builds a new FaceCaptureStatusTexts on each call, so the factory can be passed wherever a () ->
 * FaceCaptureStatusTexts is expected.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ConfigValues
import co.belrabex.hyperkyc.FaceCaptureStatusTexts
import co.belrabex.hyperkyc.ui.face.config.FaceTextConfigKeys

/**
 * Builds the text configuration for the face capture status.
 *
 * Looks up UI strings from the [ConfigValues] resolver and maps them to
 * [FaceCaptureStatusTexts].
 */
internal class FaceTextsFactory(
    private val viewModel: FaceCaptureViewModel,
) : () -> FaceCaptureStatusTexts {

    override fun invoke(): FaceCaptureStatusTexts {
        // The resolver is read at call time, so each invoke uses whatever resolver the view model
        // holds at that moment.
        val r = viewModel.textResolver.value
        val positionFace = r.getConfigValue(FaceTextConfigKeys.CAPTURE_POSITION_FACE)
        val holdSteady = r.getConfigValue(FaceTextConfigKeys.CAPTURE_HOLD_STEADY)
        // Manual capture reads its own "stay still" key; auto capture the auto-capture one.
        val holdStill = if (viewModel.faceConfig.shouldAutoCapture) {
            r.getConfigValue(FaceTextConfigKeys.CAPTURE_HOLD_STILL)
        } else {
            // If the stay-still key has no value, the default of the hold-still key is used, so
            // manual capture still gets a hold-still text.
            r.getValueOrDefault(FaceTextConfigKeys.CAPTURE_STAY_STILL, FaceTextConfigKeys.CAPTURE_HOLD_STILL.default)
        }
        val autoCaptureAction = r.getConfigValue(FaceTextConfigKeys.AUTO_CAPTURE_ACTION)
        val lookStraight = r.getConfigValue(FaceTextConfigKeys.CAPTURE_LOOK_STRAIGHT)
        val tooClose = r.getConfigValue(FaceTextConfigKeys.CAPTURE_TOO_CLOSE)
        val tooFar = r.getConfigValue(FaceTextConfigKeys.CAPTURE_TOO_FAR)
        val multipleFaces = r.getConfigValue(FaceTextConfigKeys.CAPTURE_MULTIPLE_FACES)
        val loaderTitle = r.getConfigValue(FaceTextConfigKeys.CAPTURE_LOADER_TITLE)
        val loaderDescription = r.getConfigValue(FaceTextConfigKeys.CAPTURE_LOADER_DESC)
        // The arguments are positional, so their order decides which field gets which text.
        // autoCaptureAction is read earlier but passed last, and reordering these would swap texts
        // between fields.
        return FaceCaptureStatusTexts(
            positionFace,
            holdSteady,
            holdStill,
            lookStraight,
            tooClose,
            tooFar,
            multipleFaces,
            loaderTitle,
            loaderDescription,
            autoCaptureAction,
        )
    }
}
