package co.belrabex.hyperkyc.webCore.ui

import androidx.lifecycle.ViewModel
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The web-core screen's state: the workflow's final result, once the page hands it in. */
internal class WebCoreViewModel : ViewModel() {

    private val mutableResult = MutableStateFlow<HyperKycResult?>(null)

    /** The activity finishes with it (finishWithResult) as soon as it is set. */
    val result: StateFlow<HyperKycResult?> = mutableResult

    /** Set when the page is shown again after a native module screen. */
    var sheetShown: Boolean = false

    suspend fun handleResult(result: HyperKycResult) {
        mutableResult.value = result
    }
}
