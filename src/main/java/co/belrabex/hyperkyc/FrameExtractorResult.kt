/*
 * Pairs a possibly null zip file with the frame extractor's metrics.
 */
package co.belrabex.hyperkyc

import java.io.File

// DATA CLASS
data class FrameExtractorResult(
    val zipFile: File?,
    val metrics: FrameExtractorMetrics
) {
    companion object
}
