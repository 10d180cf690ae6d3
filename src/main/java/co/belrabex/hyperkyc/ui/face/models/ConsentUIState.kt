/*
 * Models the consent screen as loading, showing privacy policy text, or an error that carries a
 * retry count and an error type defaulting to CONFIG_FETCH.
 */
package co.belrabex.hyperkyc.ui.face.models

import co.belrabex.hyperkyc.ConsentErrorType

internal sealed class ConsentUIState {
    object Loading : ConsentUIState()
    data class Content(val privacyPolicy: String) : ConsentUIState()
    data class Error(
        val retryCount: Int,
        val errorType: ConsentErrorType = ConsentErrorType.CONFIG_FETCH
    ) : ConsentUIState()
}
