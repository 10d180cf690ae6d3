/*
 * Once attachedView is attached to a window, clicks on ownerView reach callback, throttled by
 * delayMillis. The listener removes itself on that first attach, so the setup runs only once.
 * Without a lifecycle owner found from ownerView, nothing is set up. The clicks come through a
 * callbackFlow collected in that owner's lifecycleScope; when the scope cancels, the click
 * listener is cleared.
 */
package co.belrabex.hyperkyc

import android.view.View
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ViewAttachListener(
    val attachedView: View,
    val ownerView: View,
    val delayMillis: Long,
    val callback: (View) -> Unit
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        attachedView.removeOnAttachStateChangeListener(this)

        // The owner is looked up from ownerView, not attachedView.
        val lifecycleOwner = ViewTreeLifecycleOwner.get(ownerView) ?: return

        val clicks = callbackFlow<Unit> {
            ownerView.setOnClickListener {
                trySend(Unit)
            }
            awaitClose {
                ownerView.setOnClickListener(null)
            }
        }

        // Lets a click through, then drops clicks until delayMillis has passed
        flow {
            // Starting at 0 lets the first click through. The gap is measured from the last passed
            // click, not the last click: with delayMillis 500, clicks at t, t+300 and t+600 pass,
            // drop and pass.
            var lastEmitted = 0L
            clicks.collect { click ->
                val now = System.currentTimeMillis()
                if (now - lastEmitted >= delayMillis) {
                    lastEmitted = now
                    emit(click)
                }
            }
        }
            .onEach { callback(ownerView) }
            .launchIn(lifecycleOwner.lifecycleScope)
    }

    /**
     * Detach needs no handling here; the collection stops with the lifecycle scope.
     */
    override fun onViewDetachedFromWindow(view: View) {}
}
