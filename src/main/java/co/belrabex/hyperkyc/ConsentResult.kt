/*
 * Models a consent outcome as optional id and token, or an error code with message.
 */
package co.belrabex.hyperkyc

sealed class ConsentResult {
    data class Success(val consentId: String?, val consentToken: String?) : ConsentResult()
    data class Error(val errorCode: String, val errorMessage: String) : ConsentResult()
}
