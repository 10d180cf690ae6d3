/*
 * Suspending job that calls takePending on the file events queue.
 */
package co.belrabex.hyperkyc

internal class RunServiceJob(private val service: FileEventsQueue) {

    suspend fun run() {
        service.takePending()
    }
}
