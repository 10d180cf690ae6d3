/*
 * Stores a non-null version result, then publishes the current version, new or previous, to crash
 * reports and analytics along with a webCoreMode flag.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.CrashReporter
import co.belrabex.hyperkyc.HyperKycAnalytics

internal class WebCoreVersionCallback(private val activity: HKWebCoreActivity) {
    fun invoke(result: String?) {
        result?.let {
            activity.versionPatterns.version = it
        }
        CrashReporter.setCustomKey("web-core-version", activity.versionPatterns.version)
        HyperKycAnalytics.addCommonProperty("webCoreVersion", activity.versionPatterns.version)
        HyperKycAnalytics.addCommonProperty("webCoreMode", "yes")
    }
}
