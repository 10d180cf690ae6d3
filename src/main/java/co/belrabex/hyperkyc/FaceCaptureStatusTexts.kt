/*
 * Groups the text shown during face capture: positioning prompts, the loader title and
 * description, and the auto-capture label.
 */
package co.belrabex.hyperkyc

public data class FaceCaptureStatusTexts(
    public val positionFace: String,
    public val holdSteady: String,
    public val holdStill: String,
    public val lookStraight: String,
    public val tooClose: String,
    public val tooFar: String,
    public val multipleFaces: String,
    public val loaderTitle: String,
    public val loaderDesc: String,
    public val autoCaptureText: String,
)
