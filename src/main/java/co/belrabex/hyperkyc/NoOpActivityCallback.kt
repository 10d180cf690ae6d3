/*
 * Activity callback that ignores the activity it receives.
 */
package co.belrabex.hyperkyc

import android.app.Activity

internal object NoOpActivityCallback : Function1<Activity, Unit> { override fun invoke(activity: Activity) {} }
