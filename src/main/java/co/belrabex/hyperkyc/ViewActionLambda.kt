/*
 * Runs a stored action on a fixed view from a suspending call.
 */
package co.belrabex.hyperkyc

import android.view.View

internal class ViewActionLambda(
    private val action: (View) -> Unit,
    private val view: View
) {
    suspend fun perform() {
        action(view)
    }
}
