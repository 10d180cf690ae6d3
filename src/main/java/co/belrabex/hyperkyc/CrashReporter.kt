package co.belrabex.hyperkyc

import android.content.Context
import co.belrabex.hyperlogger.HyperLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Crash guard: once set up, an uncaught exception is written to the SDK log together with the tags
 * and keys set so far, then handed to the handler that was installed before.
 */
internal object CrashReporter {
    @Volatile
    var initialized: Boolean = false
        private set
    private val tags = ConcurrentHashMap<String, String>()
    private val customKeys = ConcurrentHashMap<String, String>()

    @Synchronized
    fun initCrashGuard(context: Context) {
        if (initialized) return
        initialized = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                HyperLogger.getInstance().log(
                    HyperLogger.Level.ERROR,
                    "CrashReporter - ${context.packageName} crash on ${thread.name}, tags=$tags, keys=$customKeys: ${error.stackTraceToString()}",
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun setTag(key: String, value: String) {
        tags[key] = value
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }
}
