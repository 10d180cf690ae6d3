/*
 * Models the two results of a consent-config request: success carries an enabled flag and an
 * optional config, failure carries an error code and message; their toString labels read Success
 * and Error.
 */
package co.belrabex.hyperkyc.data.network.models

internal sealed class ApiOutcome {
    data class ConsentConfigSuccess(
        val isEnabled: Boolean,
        val config: ConsentConfigResponse.Config?
    ) : ApiOutcome() {
        override fun toString(): String = "Success(isEnabled=$isEnabled, config=$config)"
    }

    data class ConsentConfigFailure(
        val errorCode: String,
        val errorMessage: String
    ) : ApiOutcome() {
        override fun toString(): String = "Error(errorCode=$errorCode, errorMessage=$errorMessage)"
    }
}
