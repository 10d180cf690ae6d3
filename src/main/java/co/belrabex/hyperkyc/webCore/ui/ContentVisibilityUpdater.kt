/*
 * Switches the activity between its web view and its native content container, and hides the
 * loader in both cases; the constructor flag fixes which branch update takes.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.view.View

import co.belrabex.hyperkyc.FragmentNavigator

internal class ContentVisibilityUpdater(
    private val activity: HKWebCoreActivity,
    private val webViewVisible: Boolean,
) {
    fun update() {
        val binding = activity.contentBinding.value
        if (webViewVisible) {
            activity.webView.visibility = View.VISIBLE
            binding.flContent.visibility = View.GONE
            binding.lavLoader.visibility = View.GONE

            // Only showing the web view also navigates back through FragmentNavigator and records
            // in the view model that the sheet was shown; the other branch leaves both untouched.
            FragmentNavigator.navigateBack(activity)
            activity.webCoreViewModel.sheetShown = true
        } else {
            activity.webView.visibility = View.GONE
            binding.flContent.visibility = View.VISIBLE
            binding.lavLoader.visibility = View.GONE
        }
    }
}
