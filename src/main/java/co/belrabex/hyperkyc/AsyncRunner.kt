package co.belrabex.hyperkyc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

object AsyncRunner {
  /**
   * Runs the check on the default dispatcher and waits for its result.
   */
  suspend fun runAsyncAndAwait(context: Context): Boolean {
    // The check itself runs on Dispatchers.Default, and this call suspends until it returns.
    return withDefaultContext {
      this.async(Dispatchers.Default) {
        runPermissionCheck(context)
      }
    }.await()
  }

  /**
   * True only when the CAMERA permission is granted. A denied or never-requested permission gives
   * false.
   */
  private fun runPermissionCheck(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
  }

  /** Runs [block] on Dispatchers.Default and returns its result. */
  private suspend fun <T> withDefaultContext(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Default, block)
}
