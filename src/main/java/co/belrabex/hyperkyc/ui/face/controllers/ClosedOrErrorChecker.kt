/*
 * Tells whether a camera state is Closed or Error; every other FaceCameraState variant yields
 * false.
 */
package co.belrabex.hyperkyc.ui.face.controllers

import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState

internal class ClosedOrErrorChecker(private val state: FaceCameraState) {

    fun isClosedOrError(): Boolean =
        state is FaceCameraState.Closed || state is FaceCameraState.Error
}
