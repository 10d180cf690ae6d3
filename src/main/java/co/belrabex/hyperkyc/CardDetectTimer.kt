/*
 * Drives a countdown while a card is detected. A CardDetected state starts a job, when none is
 * running, that calls onTick with the whole seconds left once per second and then calls onComplete
 * at zero. Any other state cancels it.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class CardDetectTimer(
	private val scope: LifecycleCoroutineScope,
	private val intervalMillis: Long,
	internal val onTick: (Int) -> Unit,
	internal val onComplete: () -> Unit,
) {
	internal var tickJob: Job? = null

	fun onDetectState(state: DocDetectState) {
		when (state) {
			is DocDetectState.CardDetected -> {
				// A repeated CardDetected does not restart a running countdown. For example,
				// intervalMillis 3500 ticks 3, 2, 1, and 500 is raised to 1.
				if (tickJob?.isActive != true) {
					val totalSeconds = (intervalMillis / 1000).coerceAtLeast(1L).toInt()
					tickJob = scope.launch {
						var remainingSeconds = totalSeconds

						while (isActive && remainingSeconds > 0) {
							onTick(remainingSeconds)
							delay(1_000)
							remainingSeconds--
						}

						if (isActive && remainingSeconds == 0) {
							onComplete()
						}
					}
				}
			}

			else -> {
				tickJob?.cancel()
				tickJob = null
			}
		}
	}
}
