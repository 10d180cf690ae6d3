/*
 * Pairs a face detection state with optional measured metrics.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState

class FaceDetectionResult(val state: FaceDetectState, val metrics: FaceMetrics?) {
    /**
     * Equality and hash use only state, so results with different metrics still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is FaceDetectionResult) return other.state == state
        return false
    }

    override fun hashCode(): Int {
        return state.hashCode()
    }

    override fun toString(): String {
        return "FaceDetectionResult(state=$state, metrics=$metrics)"
    }
}
