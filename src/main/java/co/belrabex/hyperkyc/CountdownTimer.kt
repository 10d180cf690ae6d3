/*
 * Runs a countdown as a coroutine in a lifecycle scope, handing the timed work to
 * DelayedInvokeAction along with this timer, and cancels that coroutine on request.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal open class CountdownTimer(
    private val scope: LifecycleCoroutineScope,
    private val timeoutMs: Long,
    private val currentTimeMs: () -> Long,
) {
    internal var timeoutAction: (() -> Unit)? = null
    internal var startTimeMs = timeoutMs
    private var job: Job? = null

    /**
     * Uses CurrentTimeProvider as the clock.
     */
    constructor(scope: LifecycleCoroutineScope, timeoutMs: Long) : this(
        scope,
        timeoutMs,
        CurrentTimeProvider,
    )

    fun start() {
        currentTimeMs()
        job = scope.launch {
            DelayedInvokeAction(this@CountdownTimer).run()
        }
    }

    /**
     * This does nothing when no job exists, so it can be called repeatedly.
     */
    fun cancel() {
        job?.cancel()
        job = null
    }
}
