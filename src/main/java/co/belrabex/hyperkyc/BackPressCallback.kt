/*
 * Sends each system back press to navigator.goBack; the callback starts enabled.
 */
package co.belrabex.hyperkyc

import androidx.activity.OnBackPressedCallback

class BackPressCallback(
    val navigator: BackNavigator,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        navigator.goBack()
    }
}
