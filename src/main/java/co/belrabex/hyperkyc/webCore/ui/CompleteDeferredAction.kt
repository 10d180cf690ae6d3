/*
 * Wraps a CompletableDeferred as a no-argument callback; invoking it completes the deferred with
 * Unit.
 */
package co.belrabex.hyperkyc.webCore.ui

import kotlinx.coroutines.CompletableDeferred

internal class CompleteDeferredAction(
    private val deferred: CompletableDeferred<Unit>,
) : () -> Unit {
    override fun invoke() {
        deferred.complete(Unit)
    }
}
