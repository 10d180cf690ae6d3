/*
 * Hands the given remote config to the callback immediately, on the calling thread.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig

internal fun notifyRemoteConfig(
	onComplete: (RemoteConfig) -> Unit,
	remoteConfig: RemoteConfig,
) {
	onComplete(remoteConfig)
}
