/*
 * Wraps the activity's default ViewModel factory as a function, reading it anew on each call.
 */
package co.belrabex.hyperkyc.webCore.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultViewModelFactoryGetter(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
