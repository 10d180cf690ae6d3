package co.belrabex.hyperkyc

import okhttp3.MultipartBody

/**
 * Internal class to hold file part and its data length information
 */
internal data class FilePartResult(
    val part: MultipartBody.Part,
    val dataLengths: DataLengths
)
