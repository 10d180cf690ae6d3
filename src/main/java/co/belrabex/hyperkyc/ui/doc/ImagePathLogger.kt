/*
 * Handles the outcome of choosing an image for upload. Without a path it shows an error toast.
 * With a path it stores the path and the current location as the view model's pending document,
 * counts an attempt and navigates to the review state with UPLOAD as its source. Debug messages
 * along the way are tagged with the caller's class name.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.os.Build

import co.belrabex.hyperkyc.DocCaptureResult
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState

import co.belrabex.hyperlogger.HyperLogger

import kotlinx.coroutines.CoroutineScope

internal class ImagePathLogger(
    private val imagePath: String?,
    private val docFragment: DocFragment
) {

    fun log(coroutineScope: CoroutineScope?) {
        // A null path only shows the upload read-file error text and leaves the view model
        // untouched.
        if (imagePath == null) {
            UploadErrorToast(
                docFragment = docFragment
            ).show()
        } else {
            // The scope's class serves only as the fallback tag; a null scope passes null here.
            logDebug(
                coroutineScope?.javaClass,
                "7c7a0104e90b8f8e77acdecd5a3200bfd9c63b7471109b5660fec250b8c7c23c" + imagePath
            )
            docFragment.docViewModel.value.run {
                logDebug(
                    DocVM::class.java,
                    "1dbd76ff5d7aa907d905aa2d5e4d3c8eba050e31662ee9b6d8a94ed87f809943"
                )
                // Latitude and longitude are each null when the state holds no location.
                pendingDocument = DocCaptureResult(
                    imagePath = imagePath,
                    latitude = hyperKycState.value.location?.latitude,
                    longitude = hyperKycState.value.location?.longitude,
                )
                // The pending document and attempt count are set before navigation is requested.
                attemptCount++
                navigator.value.navigateTo(
                    DocModuleState.Review(
                        title = textResolver.getConfigValue(DocTextConfigKeys.REVIEW_TITLE),
                        description = textResolver.getConfigValue(DocTextConfigKeys.REVIEW_DESC),
                        submitButtonText = textResolver.getConfigValue(DocTextConfigKeys.REVIEW_CONTINUE_BUTTON),
                        retakeButtonText = textResolver.getConfigValue(DocTextConfigKeys.REVIEW_RETAKE_BUTTON),
                        imagePath = imagePath,
                        source = DocModuleState.DocSource.UPLOAD
                    )
                )
            }
        }
    }

    // Logs the message at debug level, tagged with the calling class.
    private fun logDebug(fallbackClass: Class<*>?, message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(
            builder.append(callerTag(fallbackClass)).append(" - "),
            message,
            " ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = try {
                val appGlobalsClass = Class.forName("android.app.AppGlobals")
                val getInitialApplicationMethod = appGlobalsClass.getMethod("getInitialApplication")
                (getInitialApplicationMethod.invoke(null) as Application).packageName
            } catch (e: Throwable) {
                ""
            }

            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag(fallbackClass)
            }
        }
    }

    // Builds a log tag from the caller's simple class name, at most 23 characters below API 26.
    private fun callerTag(fallbackClass: Class<*>?): String {
        // Prefers the simple class name of the first captured stack-trace element, then the
        // fallback's canonical name, then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: fallbackClass?.canonicalName
            ?: "N/A"
        // Removes every match of the anonymous-class pattern from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, Android limits log tags to 23 characters. For example, a 30-character tag
        // on API 25 keeps its first 23, while on API 26 it keeps all 30.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
