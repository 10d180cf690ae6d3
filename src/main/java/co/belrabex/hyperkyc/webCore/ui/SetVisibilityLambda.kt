/*
 * Shows the view, or sets it to GONE so it takes no layout space.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.view.View

internal class SetVisibilityLambda(private val visible: Boolean) : (View) -> Unit {
    override fun invoke(view: View) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
