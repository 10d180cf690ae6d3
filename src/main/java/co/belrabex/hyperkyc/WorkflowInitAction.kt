/*
 * When run, launches the given app ID and workflow ID through the warm WebView holder, using the
 * stored context.
 */
package co.belrabex.hyperkyc

import android.content.Context

internal class WorkflowInitAction(
    private val manager: WarmWebViewHolder,
    private val context: Context,
    private val appId: String,
    private val workflowId: String
) {
    fun run() {
        manager.launchWorkflow(context, appId, workflowId)
    }
}
