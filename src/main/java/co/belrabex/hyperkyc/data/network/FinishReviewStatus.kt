/*
 * Groups four string constants, each value spelled exactly as its constant's name.
 */
package co.belrabex.hyperkyc.data.network

object FinishReviewStatus {
    const val AUTO_APPROVED = "AUTO_APPROVED"
    const val MANUAL_REVIEW = "MANUAL_REVIEW"
    const val AUTO_REJECT = "AUTO_REJECT"
    const val USER_DROPPED_OFF = "USER_DROPPED_OFF"
}
