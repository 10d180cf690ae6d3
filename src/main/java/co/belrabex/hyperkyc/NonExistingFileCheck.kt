/*
 * True when nothing exists at the path; any Throwable while checking yields false, as if it
 * existed.
 */
package co.belrabex.hyperkyc

import android.content.Context
import java.io.File

internal class NonExistingFileCheck(context: Context) : (String) -> Boolean {
    override fun invoke(path: String): Boolean {
        return try {
            !File(path).exists()
        } catch (e: Throwable) {
            false
        }
    }
}
