/*
 * Moves oversized string inputs of a HyperKycConfig out of memory into files before the config is
 * passed on. Each string value longer than HyperKyc.INTENT_BUNDLE_SIZE_LIMIT is written through
 * context.writeDataFile and replaced by the returned path. Other values and shorter strings are
 * kept as they are. Every step logs through a private extension that prefixes a tag taken from the
 * stack.
 */
package co.belrabex.hyperkyc

import android.content.Context
import android.os.Build
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperlogger.HyperLogger

fun sanitizeConfig(context: Context, config: HyperKycConfig) {
    config.logMessage(
        HyperLogger.Level.DEBUG,
        "${config}3b3632fdc9589d50972b3a197586aed61009deb36fc3342431e90cf4e78c9589$context"
    )
    try {
        config.setInputs(config.inputs.mapValues { (key, value) ->
            var newValue = value
            if (newValue is String) {
                config.logMessage(
                    HyperLogger.Level.DEBUG,
                    "423c4ff0a3f05f85c2119c2c245c388f0ba318167582b23759eaa9e33b774c0a${key}7bacf9de79aa5b6a042a24b94793080dd1d895aae2baddc87d58c35053bda176${newValue.length}ec46749a1af43e094afc74b44d1a7dd1c7d7eb7792b2c0133725ff1ef785d0a9"
                )
                // Only strictly longer strings are moved: with a limit of 100, a 100-character
                // value stays inline and a 101-character value goes to a file.
                if (newValue.length > HyperKyc.INTENT_BUNDLE_SIZE_LIMIT) {
                    // write to the file
                    val filePath = context.writeDataFile(
                        "hv/temp/inputs/",
                        key,
                        newValue
                    )
                    // If no path comes back, the original string is kept, so the input is never
                    // dropped.
                    filePath?.let {
                        newValue = it
                    }
                }
            }
            newValue
        })
    } catch (e: Throwable) {
        config.logMessage(
            HyperLogger.Level.ERROR,
            "572a48c7c1bb1d295928cb5231505c80aab393e71896f95e573038ea4db1e6ba${HyperKyc.INTENT_BUNDLE_SIZE_LIMIT}ec46749a1af43e094afc74b44d1a7dd1c7d7eb7792b2c0133725ff1ef785d0a9",
            e
        )
    }
}

// The tag is the calling class's simple name, cleaned up and cut to 23 characters before API 26
private fun HyperKycConfig.logMessage(level: HyperLogger.Level, message: String, error: Throwable? = null) {
    // Falls back to the config's canonical class name and then to "N/A" when no stack frame or
    // class name is available.
    var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
        ?: javaClass.canonicalName ?: "N/A"
    // Whatever ClassNamePatterns.anonymousClass matches is removed from the tag.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    // The error text goes on its own line; with no error the message still ends in a space, e.g.
    // "Tag - msg ".
    val details = error?.localizedMessage?.let { "\n$it" } ?: ""
    HyperLogger.getInstance().log(level, "$tag - $message $details")
}
