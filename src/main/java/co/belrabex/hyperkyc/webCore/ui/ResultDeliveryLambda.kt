/*
 * Forwards a finished HyperKycResult from the activity to its webCoreViewModel's handleResult.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.data.models.result.HyperKycResult

internal suspend fun HKWebCoreActivity.lambda_resultDelivery(result: HyperKycResult) {
    webCoreViewModel.handleResult(result)
}
