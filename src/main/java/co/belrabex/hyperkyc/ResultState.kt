/*
 * Result states: none yet, a retry with message and optional reason, or a final action.
 */
package co.belrabex.hyperkyc

sealed class ResultState {
  object Empty : ResultState()

  data class Retry(
    val message: String,
    val action: String,
    val reasonCode: String?,
  ) : ResultState()

  data class Final(
    val action: String,
  ) : ResultState()
}
