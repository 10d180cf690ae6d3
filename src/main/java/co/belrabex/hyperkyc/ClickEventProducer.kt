/*
 * Turns a view's clicks into Unit values sent to a producer scope's channel, and removes the
 * listener when that channel closes.
 */
package co.belrabex.hyperkyc

import android.view.View
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class ClickEventProducer(private val view: View) {
    suspend fun ProducerScope<Unit>.produceClicks() {
        view.setOnClickListener {
            emitClick(this, it)
        }
        awaitClose {
            view.setOnClickListener(null)
        }
    }

    companion object {
        fun emitClick(producerScope: ProducerScope<Unit>, view: View) {
            // trySend does not suspend, so a click is dropped if the channel cannot take it.
            producerScope.trySend(Unit)
        }
    }
}
