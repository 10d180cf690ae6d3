/*
 * Wraps a string-to-string map of signed files; @Keep stops shrinkers removing it.
 */
package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep

@Keep
data class SignatureFiles(val signedFiles: Map<String, String>)
