package co.belrabex.hyperkyc.webCore.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ShowErrorOnClickLambda(
    private val activity: HKConfigLoadingActivity,
    private val errorCode: Int?,
    private val message: String?,
) : (View) -> Unit {

    override fun invoke(view: View) {
        // Disabled first so that repeated taps cannot finish the screen twice, and it is never
        // re-enabled here.
        view.isEnabled = false
        activity.lifecycleScope.launch {
            ShowErrorCoroutine(activity, errorCode, message).invoke()
        }
    }
}
