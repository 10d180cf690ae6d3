package co.belrabex.hyperkyc

import android.view.View

/** Other names the screens use for the debounced click listener (setDebouncedClick). */
object ClickUtils {
    fun setOnClick(view: View, action: (View) -> Unit) = view.setDebouncedClick(action)
}

fun View.onSafeClick(action: (View) -> Unit) = setDebouncedClick(action)

fun View.handleClick(action: (View) -> Unit) = setDebouncedClick(action)
