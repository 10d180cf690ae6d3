/*
 * Passes the activity to FragmentNavigator.init as its launch step.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.FragmentNavigator

private suspend fun HKWebCoreActivity.lambda_hyperKycLaunch() {
    FragmentNavigator.init(this)
}
