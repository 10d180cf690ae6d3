package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep

@Keep
data class SecurePolicy(
    val shouldEncrypt: Boolean,
    val validateSignature: Boolean,
    val allowedCodes: List<Int> = emptyList()
) {
    companion object {
        /**
         * Returns a new list of 30 codes each call. Note that allowedCodes defaults to
         * empty, not to this.
         */
        fun defaultStatusCodes(): List<Int> {
            val codes = mutableListOf<Int>()
            codes.addAll((200..208).toList()) // 200-208
            codes.add(226)
            codes.addAll(listOf(422, 423))
            codes.addAll((433..450).toList())
            return codes
        }
    }
}
