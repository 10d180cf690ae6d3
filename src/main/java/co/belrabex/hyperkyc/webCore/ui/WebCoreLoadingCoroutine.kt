/*
 * Shows the loader, then runs location observation and fetching concurrently and waits for
 * whichever finishes first: the location result or the permission signal. It then stops the
 * observer, hides the loader and dismisses any GPS sheet before returning the select's Boolean.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Dialog
import android.view.View
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

internal class WebCoreLoadingCoroutine(private val activity: HKWebCoreActivity) {
    suspend fun load(scope: CoroutineScope): Boolean {
        activity.contentBinding.value.lavLoader.visibility = View.VISIBLE
        val permissionStatusDeferred = CompletableDeferred<Unit>()
        val job = scope.launch { LocationStateObserver(activity, permissionStatusDeferred).observe() }
        val deferred = scope.async { LocationFetcher(activity, this).fetch() }
        // If the location Deferred wins, the result is true. If permissionStatusDeferred completes
        // first, CancelDeferredHandler cancels the fetch and yields false.
        val permissionStatus = select<Boolean> {
            LocationUpdateCollector(activity, this).apply {
                deferred.onAwait { onLocationState(it) }
            }
            CancelDeferredHandler(deferred, this).apply {
                permissionStatusDeferred.onAwait { onCancelled() }
            }
        }
        job.cancel()
        activity.contentBinding.value.lavLoader.visibility = View.GONE
        activity.gpsSheet?.let { (it.dialog as Dialog).dismiss() }
        activity.gpsSheet = null
        return permissionStatus
    }
}
