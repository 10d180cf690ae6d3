package co.belrabex.hyperkyc

import android.app.Activity

object ActivityStatus {
    /** An activity that is neither finishing nor destroyed can still show UI. */
    fun isActivityUsable(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
