/*
 * Reads an entire file into memory as a byte array.
 */
package co.belrabex.hyperkyc

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ReadFileBytes(private val file: File) {
    /**
     * The scope parameter is unused, and use closes the stream even if reading fails.
     */
    suspend operator fun invoke(scope: CoroutineScope): ByteArray = file.inputStream().use { it.readBytes() }
}
