/*
 * Creates a DetectionTimer for the doc camera presenter only when its doc config has a timeout,
 * and otherwise returns null. The timer uses that timeout in milliseconds along with the
 * presenter's detected and timeout actions.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope

internal class LazyFlowFactory(
    private val owner: DocCameraPresenter,
    private val scope: LifecycleCoroutineScope
) : () -> DetectionTimer? {
    override fun invoke(): DetectionTimer? {
        return if (!owner.docConfig.hasTimeout()) {
            null
        } else {
            DetectionTimer(
                scope,
                owner.docConfig.timeoutMillis(),
                BarcodeDetectedAction(owner)::invoke,
                BarcodeTimeoutAction(owner)
            )
        }
    }
}
