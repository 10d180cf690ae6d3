/*
 * Keeps the locals of CameraProbeRunner.runZoomProbe, such as the factor, two shared refs and
 * nanosecond timings, between suspensions. Each resume stores the incoming result, sets the sign
 * bit of label and calls runZoomProbe again with this frame as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class CurveScanContinuation(
    private val host: CameraProbeRunner,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var runner: CameraProbeRunner? = null
    var factor: Float? = null
    var state: Any? = null
    var firstRef: Ref.ObjectRef<Any?>? = null
    var secondRef: Ref.ObjectRef<Any?>? = null
    var startNanos: Long = 0
    var elapsedNanos: Long = 0
    var deadlineNanos: Long = 0
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result;
        this.label = this.label or 0x80000000.toInt();
        return host.runZoomProbe(this);
    }
}
