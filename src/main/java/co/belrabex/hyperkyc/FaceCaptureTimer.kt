package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.Koin

open class FaceCaptureTimer(
    private val scope: LifecycleCoroutineScope,
    private val timeoutMillis: Long,
    private val faceConfig: FaceConfig
) : IsolatedKoinComponent {
    private var job: Job? = null
    private var started = false

    private var cancelled = false

    fun start() {
        // A second call while a job exists does nothing.
        if (started || job != null) return

        System.currentTimeMillis()

        job = scope.launch {
            delay(timeoutMillis)
        }
    }

    /**
     * Dependencies come from IsolatedKoinContext instead of the global Koin instance.
     */
    override fun getKoin(): Koin = IsolatedKoinContext.koin

}
