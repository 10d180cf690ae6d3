/*
 * Singleton function that accepts an Activity and does nothing with it.
 */
package co.belrabex.hyperkyc

import android.app.Activity

internal object ActivityNoOpLambda : (Activity) -> Unit {

    override fun invoke(value: Activity) {
    }
}
