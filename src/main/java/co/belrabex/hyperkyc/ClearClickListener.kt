/*
 * Callback that removes the view's click listener each time it is invoked.
 */
package co.belrabex.hyperkyc

import android.view.View

internal class ClearClickListener(private val view: View) : () -> Unit {
    override fun invoke() {
        this.view.setOnClickListener(null)
    }
}
