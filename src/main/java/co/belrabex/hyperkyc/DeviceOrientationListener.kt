/*
 * Turns raw device orientation angles into a Surface rotation constant for the camera session and
 * acts only when that constant changes. Each real change is logged at debug level with a tag
 * derived from a stack-frame class name. After logging, the session's displayRotation is updated
 * and then updateTargetRotation is called, in that order.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.content.Context
import android.os.Build
import android.view.OrientationEventListener
import android.view.Surface
import co.belrabex.hyperlogger.HyperLogger

class DeviceOrientationListener(val session: CameraSession, context: Context) :
    OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // ORIENTATION_UNKNOWN is reported when the device lies close to flat; returning keeps the
        // last rotation instead of falling through the else branch to ROTATION_0.
        if (orientation == ORIENTATION_UNKNOWN) return
        val old = session.displayRotation
        // The angle maps to a constant in 90-degree bands, for example 100 gives ROTATION_270, 200
        // gives ROTATION_180, 250 gives ROTATION_90, and both 10 and 330 give ROTATION_0.
        val new = when(orientation) {
            in 45 until 135 -> Surface.ROTATION_270
            in 135 until 225 -> Surface.ROTATION_180
            in 225 until 315 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        // Skipping unchanged values avoids logging and calling updateTargetRotation on every
        // sensor tick within the same band.
        if (new == old) return
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the last dot-separated part of the className from
        // StackTraces.firstStackTraceElement, falling back to this class's canonical name and then
        // N/A.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: DeviceOrientationListener::class.java.canonicalName ?: "N/A"
        // Whatever the anonymousClass pattern matches is removed from the tag.
        val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (tagMatcher.find()) {
            tag = tagMatcher.replaceAll("")
        }
        // Before API 26 Android rejects log tags longer than 23 characters, so the tag is cut to
        // 23 there.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        val message = "a6b560c6d581d269ae3e954b1b0d9ab01f5e486f81450e0db9c203a27e2826e8${orientation}" +
            "0a07f659461970d8d8dcefe4fff96a1745599810dc7d47391e95c803b7b2072c${old}" +
            "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266${new}"
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message, " ", logger, level)
        // The inner block runs only when lazyFalse is false, lazyInverse is true and the package
        // name contains co.belrabex; a failed reflective lookup gives an empty name, so the block
        // is skipped.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // tag and message are built here but not written anywhere
                var platformTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: DeviceOrientationListener::class.java.canonicalName ?: "N/A"
                val platformMatcher = ClassNamePatterns.anonymousClass.matcher(platformTag)
                if (platformMatcher.find()) {
                    platformTag = platformMatcher.replaceAll("")
                }
                if (platformTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    platformTag.substring(0, 23)
                }
                "a6b560c6d581d269ae3e954b1b0d9ab01f5e486f81450e0db9c203a27e2826e8${orientation}" +
                    "0a07f659461970d8d8dcefe4fff96a1745599810dc7d47391e95c803b7b2072c${old}" +
                    "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266${new}"
            }
        }
        session.displayRotation = new
        session.updateTargetRotation()
    }
}
