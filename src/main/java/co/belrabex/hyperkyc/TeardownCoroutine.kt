package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Decodes one frame and reports only the first detection. Later frames are ignored while ready
 * stays true. The frame is released on both paths.
 */
internal suspend fun TeardownCoroutine(channelName: CoroutineScope?, processor: DetectionTimer, image: CameraFrame) {
    try {
        val result = processor.flagFilter.decodeFrameAsync(image)

        // A null result means nothing was found in this frame.
        if (result != null && !processor.ready) {
            processor.ready = true
            processor.finished = false
            // The timeout is cancelled so it cannot fire after a detection has been reported.
            processor.timeoutJob?.cancel()
            HyperLogger.getInstance().log(
                HyperLogger.Level.DEBUG,
                "${getName(channelName)} - 4ed2623361504aaad52396eb906d548d17169cc72c791bb286aac8f958d4f004${result.rawValue}265fda17a34611b1533d8a281ff680dc5791b0ce0a11c25b35e11c8e75685509 "
            )
            if (!FeatureFlags.lazyFalse) {
                val packageName = currentPackageName()
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // The tag is still computed here, but nothing is written with it.
                    getName(channelName)
                }
            }
            processor.onDetected(result.rawValue)
        }
    } catch (err: Throwable) {
        HyperLogger.getInstance()
            .log(
                HyperLogger.Level.ERROR,
                "${getName(channelName)} - e942856aed9dbd7739d05c7acad6d1bdce9bbbf3dacf1dac3ca721d1e5c58c4e ${err.localizedMessage?.let { "\n$it" } ?: ""} "
            )
        // Read but not used as a condition on the error path.
        FeatureFlags.lazyFalse
        val packageName = currentPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The tag and message are still computed here, but nothing is written with them.
            getName(channelName)
            err.localizedMessage?.let { "\n$it" }
        }
    }
    // This also runs after a caught Throwable, so a failed decode still frees the frame.
    image.release()
}

// Log tag: simple class name of the calling frame, else the scope's class name, cleaned and
// shortened to 23 characters on API levels below 26.
@Suppress("NOTHING_TO_INLINE")
private inline fun getName(channelName: Any?): String {
    var name = Throwable().stackTrace.firstOrNull()
        ?.className
        ?.substringAfterLast('.')
        ?: channelName?.javaClass?.canonicalName
        ?: "N/A"

    val matcher = ClassNamePatterns.anonymousClass.matcher(name)
    if (matcher.find()) {
        name = matcher.replaceAll("")
    }

    // On API levels below 26, a 30-character name keeps only its first 23 characters. From API 26
    // on, it stays whole.
    return if (name.length > 23) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            name.substring(0, 23)
        } else {
            name
        }
    } else {
        name
    }
}

/**
 * Any reflection failure gives an empty name, so the package check above is false.
 */
private fun currentPackageName(): String {
    return try {
        val cls = Class.forName("android.app.AppGlobals")
        val m = cls.getMethod("getInitialApplication")
        val app = m.invoke(null) as Application
        app.packageName
    } catch (e: Throwable) {
        ""
    }
}
