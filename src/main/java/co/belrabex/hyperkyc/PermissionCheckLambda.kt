package co.belrabex.hyperkyc

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Reports whether the device is rooted or an instrumentation framework is present.
 */
internal class PermissionCheckLambda(private val context: Context) : suspend (CoroutineScope) -> Boolean {
    /**
     * Short-circuits, so the instrumentation probe runs only when root is not detected.
     */
    override suspend fun invoke(s: CoroutineScope) = isRooted(context) || FridaXposedDetector.isFridaOrXposedPresent()
}
