/*
 * Logs an app-background analytics event with the given map; a null parameter is ignored.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.HyperKycAnalytics

internal object ReportTimingMapLambda : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        val map = param as Map<String, Any>?
        if (map != null) HyperKycAnalytics.logAppBackground(map)
    }
}
