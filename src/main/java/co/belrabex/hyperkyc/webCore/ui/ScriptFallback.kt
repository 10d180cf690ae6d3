package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.toDataUri

/**
 * The bootstrap script run once the page has loaded: starts the page's workflow with the launch
 * config. Inputs that are file paths (large inputs moved to files) go in as their content.
 */
internal suspend fun scriptFallback(activity: HKWebCoreActivity): String {
    val state = activity.configLazy.value
    val config = state.hyperKycConfig
    val inputs = config.inputs.mapValues { (_, value) -> if (value is String) value.toDataUri() else value }
    val launch = mapOf(
        "appId" to config.appId,
        "workflowId" to config.workflowId,
        "transactionId" to config.transactionId,
        "defaultLangCode" to config.defaultLangCode,
        "inputs" to inputs,
        "metadata" to config.metadataMap,
    )
    return "window.startWorkflow(" + state.gson.toJson(launch) + ")"
}
