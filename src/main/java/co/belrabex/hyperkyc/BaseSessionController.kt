/*
 * Base for controllers that run a camera session flow in a lifecycle scope; subclasses must supply
 * startFlow, and the other hooks do nothing unless overridden.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

abstract class BaseSessionController(
    session: CameraSession,
    scope: LifecycleCoroutineScope
) {
    val stateStore: FrameSource = session
    val scope: CoroutineScope = scope
    var job: Job? = null

    abstract fun startFlow()

    open fun onStart() { }

    open fun onError(error: Throwable) { }

    open fun onStop() { }
}
