/*
 * Holds bounds for entering and leaving an accepted range. Each preset's exit range is wider than
 * its entry range: DEFAULT enters at 0.25–0.60 and exits at 0.20–0.65.
 */
package co.belrabex.hyperkyc.ui.face.detector

internal data class FaceDistanceThresholds(
    val entryMin: Float,
    val entryMax: Float = 0.60f,
    val exitMin: Float,
    val exitMax: Float = 0.65f
) {
    companion object {
        val DEFAULT = FaceDistanceThresholds(entryMin = 0.25f, exitMin = 0.20f)
        val LENIENT = FaceDistanceThresholds(entryMin = 0.30f, exitMin = 0.25f)
    }
}
