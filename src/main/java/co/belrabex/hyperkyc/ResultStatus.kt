/*
 * Defines the string values used to report a success or failure outcome.
 */
package co.belrabex.hyperkyc

object ResultStatus {
    const val SUCCESS = "success"

    const val FAILURE = "failure"
}
