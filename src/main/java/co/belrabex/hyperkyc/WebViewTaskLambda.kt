/*
 * Triggers the tracker's batch send from a suspending call.
 */
package co.belrabex.hyperkyc

internal class WebViewTaskLambda(
    private val tracker: BatchAnalyticsTracker
) {
    suspend fun run() {
        tracker.sendBatch()
    }
}
