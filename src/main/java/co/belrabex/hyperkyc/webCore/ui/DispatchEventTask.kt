package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.HyperKyc
import org.json.JSONObject

/** Dispatches a flow event through HyperKyc. */
internal suspend fun HKWebCoreActivity.DispatchEventTask(event: JSONObject) {
    // Forwards the event object unchanged.
    HyperKyc.dispatchEvent(event)
}
