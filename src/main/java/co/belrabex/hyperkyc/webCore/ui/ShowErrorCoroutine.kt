package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.HKBaseActivity

internal class ShowErrorCoroutine(
    private val activity: HKConfigLoadingActivity,
    private val errorCode: Int?,
    private val message: String?,
) {

    /**
     * A null errorCode or message is passed through unchanged to finishWithResult.
     */
    suspend operator fun invoke() {
        activity.finishWithResult("error", errorCode, message)
    }
}
