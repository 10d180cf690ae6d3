/*
 * Continuation that resumes LocationHelper.fetchLocation. It keeps the helper and LocationManager
 * across suspension, along with the last result and a label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import android.content.Context
import android.location.LocationManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class LocationFetchContinuation(
    val helper: LocationHelper,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var savedHelper: LocationHelper? = null
    var locationManager: LocationManager? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    /**
     * Stores the result and sets label's top bit, keeping its lower bits. It then re-enters
     * fetchLocation with a null Context and itself as the continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (helper::fetchLocation as (Context?, Continuation<Any?>) -> Any?)(null, this)
    }
}
