/*
 * Starts a face-capture timeout once, as a coroutine in the given lifecycle scope, and hands
 * itself to the timeout job. Its analytics dependency is injected lazily from the module's own
 * Koin container, not the global one.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject

open class FaceCaptureTimer(
    private val scope: LifecycleCoroutineScope,
    internal val timeoutMillis: Long,
    internal val faceConfig: FaceConfig
) : KoinComponentHolder {
    internal var job: Job? = null
    internal var started = false

    internal var cancelled = false

    /**
     * Resolved lazily through getKoin, so it comes from KoinInstance, with this timer passed as
     * the injection parameter.
     */
    internal val lazyKoin: Lazy<AnalyticsTracker> = inject(parameters = ParametersFactory(this))

    fun start() {
        // A job already exists after the first call, so repeated calls launch at most one timeout
        // job.
        if (started || job != null) return

        System.currentTimeMillis()

        job = scope.launch {
            FaceDetectorTimeoutJob(this@FaceCaptureTimer).run()
        }
    }

    /**
     * Dependencies come from KoinInstance instead of the global Koin instance.
     */
    override fun getKoin(): Koin = KoinInstance.koin

}
