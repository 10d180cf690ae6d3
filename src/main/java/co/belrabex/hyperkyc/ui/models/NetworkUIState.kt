package co.belrabex.hyperkyc.ui.models

/**
 * State of a module's network call as its screens show it: in progress, answered, failed with a
 * message, or failed for lack of a network.
 */
sealed class NetworkUIState<out T> {
    object Loading : NetworkUIState<Nothing>()
    data class Success<out T>(val data: T) : NetworkUIState<T>()
    data class Failed<out T>(val message: String?, val error: Throwable?) : NetworkUIState<T>()
    object NetworkFailure : NetworkUIState<Nothing>()
}
