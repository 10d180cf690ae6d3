/*
 * String codes for the four KYC outcomes: pass, fail, manual review and retake.
 */
package co.belrabex.hyperkyc

object KycStatus {

    const val PASS = "pass"
    const val FAIL = "fail"
    const val MANUAL_REVIEW = "manualReview"
    const val RETAKE = "retake"

}
