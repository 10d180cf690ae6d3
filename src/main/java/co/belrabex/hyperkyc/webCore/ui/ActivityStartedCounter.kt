/*
 * On each activity start, posts a foreground report to the web core when this is the first start
 * after every activity stopped.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Activity

internal class ActivityStartedCounter(private val activity: HKWebCoreActivity) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        if (this.activity.startedCount == 0 && this.activity.needsRefresh) {
            this.activity.needsRefresh = false
            this.activity.postToWebCore(ReportAnalyticsMapLambda)
        }
        // Incremented after the zero check, so the first start still sees zero.
        this.activity.startedCount++
    }
}
