/*
 * Supplies an ImageAnalysis builder configurer that leaves the builder unchanged.
 */
package co.belrabex.hyperkyc

import androidx.camera.core.ImageAnalysis

internal object NoOpAnalysisConfigurer : (ImageAnalysis.Builder) -> Unit {

    override fun invoke(builder: ImageAnalysis.Builder) = Unit
}
