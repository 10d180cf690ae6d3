package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.CaptureMilestone
import co.belrabex.hyperkyc.MilestoneTracker
import co.belrabex.hyperkyc.RemoteConfigViewModel
import co.belrabex.hyperkyc.core.models.DefaultRemoteConfig
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import kotlinx.coroutines.CancellationException

/**
 * Loads the app's remote config, the workflow's UI config and then the default config, publishing Loading first and then
 * either Success or a handled error.
 */
internal class FetchRemoteConfigCoroutine(
    private val viewModel: RemoteConfigViewModel,
    private val errorCode: Int,
    private val hyperKycConfig: HyperKycConfig,
    private val forceRefresh: Boolean
) {

    suspend operator fun invoke() {
        viewModel.mutableState.value = NetworkUIState.Loading
        viewModel.repo.cancelPrefetch()

        val repo = viewModel.repo

        val remoteConfig = runCatching {
            // A null appId throws inside runCatching, so it goes to handleFetchError instead of
            // crashing.
            repo.fetchRemoteConfig(hyperKycConfig.appId!!, forceRefresh)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            RemoteConfigViewModel.handleFetchError(viewModel, error, errorCode)
            // Returning here skips the default-config fetch and never tracks success.
            return
        }

        // The workflow's UI text config follows the app config; when it can't be had, the stored
        // UI config stays.
        hyperKycConfig.workflowId.takeUnless { it.isBlank() }
            ?.let { repo.fetchUiConfig(hyperKycConfig.appId!!, it) }
            ?.let { repo.uiConfigStore.uiConfig = it }

        // Runs only after the remote config succeeds; both failures report the same errorCode.
        val defaultConfig = runCatching {
            repo.fetchDefaultConfig(forceRefresh)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            RemoteConfigViewModel.handleFetchError(viewModel, error, errorCode)
            return
        }

        // Fall back to default-constructed configs when the fetch yields nothing
        viewModel.session.remoteConfig = remoteConfig ?: RemoteConfig()
        viewModel.session.defaultRemoteConfig = defaultConfig ?: DefaultRemoteConfig()
        MilestoneTracker.track(CaptureMilestone.CONFIG_FETCH_END)
        viewModel.trackFetch("success", errorCode, null)
        // Published last, so anything reacting to Success finds both configs already in the
        // session.
        viewModel.mutableState.value = NetworkUIState.Success(Unit)
    }
}
