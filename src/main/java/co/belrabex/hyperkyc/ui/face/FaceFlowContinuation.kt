/*
 * Holds the suspended state of FaceCameraEngine.captureImage: the nullable fields keep values
 * across a suspension, and label tracks where to resume. When the call is resumed, invokeSuspend
 * stores the result and calls captureImage again with this same object, so captureImage picks up
 * its saved state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc.ui.face

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FaceFlowContinuation(
    private val owner: FaceCameraEngine,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var firstController: FaceCameraEngine? = null
    var secondController: FaceCameraEngine? = null
    var pendingValue: Any? = null
    var result: Result<Any?>? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the call as resumed so the suspend function continues from its saved label.
        label = label or Int.MIN_VALUE
        return owner.captureImage(this)
    }
}
