/*
 * Callback that cancels the wrapped job each time it is invoked, whatever cause is passed, null
 * included.
 */
package co.belrabex.hyperkyc.ui.face.controllers

import kotlinx.coroutines.Job

internal class JobCancellationHandler(private val job: Job) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        job.cancel()
    }
}
