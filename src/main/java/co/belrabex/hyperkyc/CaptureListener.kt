/*
 * Callback contract signalled when a capture begins and again when it ends.
 */
package co.belrabex.hyperkyc

interface CaptureListener {
    fun onCaptureStart()
    fun onCaptureEnd()
}
