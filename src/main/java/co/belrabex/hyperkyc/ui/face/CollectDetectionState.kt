/*
 * Feeds every detection pipeline state into a DetectionStateCollector bound to the controller.
 */
package co.belrabex.hyperkyc.ui.face

internal suspend fun collectDetectionState(controller: FaceCameraEngine) {
    controller.pipeline.stateHolder.collect(DetectionStateCollector(controller))
}
