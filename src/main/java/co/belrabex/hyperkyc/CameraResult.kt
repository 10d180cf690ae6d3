/*
 * A closed set of camera states: three singletons plus an error carrying a message.
 */
package co.belrabex.hyperkyc

sealed class CameraResult {
    object Started : CameraResult()
    object Stopped : CameraResult()
    object Paused  : CameraResult()
    data class  CameraError(val message: String) : CameraResult()
}
