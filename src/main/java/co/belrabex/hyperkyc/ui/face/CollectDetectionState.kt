package co.belrabex.hyperkyc.ui.face

/**
 * Suspends while the pipeline's state holder emits, handing each state to DetectionStateCollector.
 */
internal suspend fun collectDetectionState(controller: FaceCameraController2) {
    controller.pipeline.stateHolder.collect(DetectionStateCollector(controller))
}
