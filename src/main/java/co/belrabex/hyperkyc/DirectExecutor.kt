/*
 * Runs each task at once on the calling thread, so any exception reaches the caller.
 */
package co.belrabex.hyperkyc

import java.util.concurrent.Executor

internal object DirectExecutor : Executor {
    override fun execute(task: Runnable) {
        task.run()
    }
}
