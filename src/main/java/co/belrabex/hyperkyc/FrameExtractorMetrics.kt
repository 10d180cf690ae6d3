/*
 * Holds one frame-extraction run: zip size, frame counts, source bitmap size, rotation and time
 * taken to zip.
 */
package co.belrabex.hyperkyc

data class FrameExtractorMetrics(
    val zipSize: Long,
    val numberOfFramesExtracted: Int,
    val numberOfFramesToExtract: Int,
    val originalBitmapWidth: Int?,
    val originalBitmapHeight: Int?,
    val imageProxyRotation: Int?,
    val timeTakenToZip: Long?,
) {
    class Builder
}
