/*
 * Decrements the started count on each stop; at zero it marks a refresh as due and posts a
 * background report.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Activity

internal class ActivityStoppedCounter(private val activity: HKWebCoreActivity) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        this.activity.startedCount--
        if (this.activity.startedCount == 0) {
            this.activity.needsRefresh = true
            this.activity.postToWebCore(ReportTimingMapLambda)
        }
    }
}
