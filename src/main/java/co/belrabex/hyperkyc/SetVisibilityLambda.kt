/*
 * Shows or hides any view given to it.
 */
package co.belrabex.hyperkyc

import android.view.View

internal class SetVisibilityLambda(
  private val visible: Boolean,
) : (View) -> Unit {
  override fun invoke(view: View) {
    // GONE, rather than INVISIBLE, means a hidden view takes no layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
  }
}
