/*
 * A shared callback that takes an Activity and does nothing with it.
 */
package co.belrabex.hyperkyc

import android.app.Activity

internal object ActivityIgnoreLambda : (Activity) -> Unit {
  override fun invoke(activity: Activity) {}
}
