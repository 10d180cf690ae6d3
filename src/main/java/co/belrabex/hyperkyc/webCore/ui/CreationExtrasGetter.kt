/*
 * Supplies ViewModel creation extras as a no-argument function.
 */
package co.belrabex.hyperkyc.webCore.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasGetter(private val activity: ComponentActivity) : () -> CreationExtras {
    /**
     * Always null, so invoke always falls back to the activity's default extras.
     */
    private val fn: (() -> CreationExtras)? = null
    override fun invoke(): CreationExtras = fn?.invoke() ?: activity.defaultViewModelCreationExtras
}
