/*
 * Supplies view model creation extras, taken from extrasProducer when it is set and from the
 * activity's defaults otherwise.
 */
package co.belrabex.hyperkyc

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProvider(private val activity: ComponentActivity) :
    () -> CreationExtras {
    /**
     * This is always null as declared, so invoke falls back to the activity defaults.
     */
    val extrasProducer: (() -> CreationExtras)? = null

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
