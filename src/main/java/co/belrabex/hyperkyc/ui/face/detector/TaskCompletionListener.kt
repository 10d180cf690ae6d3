/*
 * Bridges a finished task into a suspended coroutine, resuming it with a Result that holds either
 * the task's value or its exception.
 */
package co.belrabex.hyperkyc.ui.face.detector

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TaskCompletionListener<T>(
    private val task: Task<T>,
    private val continuation: CancellableContinuation<Result<T>>
) : OnCompleteListener<T> {

    override fun onComplete(result: Task<T>) {
        val output: Result<T> = if (task.isSuccessful) {
            Result.success(task.result)
        } else {
            // A failed task that carries no exception still resumes as a failure, with a generic
            // IllegalStateException.
            val exception = task.exception ?: IllegalStateException("MLKit task failed")
            Result.failure(exception)
        }
        continuation.resume(output)
    }
}
