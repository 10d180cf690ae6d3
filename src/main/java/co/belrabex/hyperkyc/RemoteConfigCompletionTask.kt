/*
 * Calling complete invokes the wrapped callback with null, never with a RemoteConfig.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig

private class RemoteConfigCompletionTask(
    private val onComplete: (RemoteConfig?) -> Unit,
) {
    fun complete() {
        onComplete(null)
    }
}
