/*
 * Drains the owner's frame channel and passes each frame to a BarcodeScanCollector.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.receiveAsFlow

internal class FrameCollectorLambda(
  private val owner: BarcodeAnalysisPipeline,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // The collection suspends until the channel closes. Each frame is received only once.
    owner.frameChannel.frames
      .receiveAsFlow()
      .collect(BarcodeScanCollector(owner))
  }
}
