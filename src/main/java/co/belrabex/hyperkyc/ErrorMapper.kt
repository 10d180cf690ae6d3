package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import org.json.JSONObject
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperlogger.HyperLogger

/**
 * Logs a [KycException] and converts it to the standard [APIResponse] envelope.
 */
fun KycException.toApiResponse(): APIResponse {
    // The tag is the simple class name from the caller's stack frame, falling back to this class's
    // canonical name, then to "N/A".
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className
        ?.substringAfterLast('.')
        ?: javaClass.canonicalName
        ?: "N/A"
    // Every match of the anonymous-class pattern is stripped from the tag before use.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Log tags are limited to 23 characters below API 26
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    // The entry is written at ERROR level as the tag, " - ", then the class name and the message.
    // A non-null localized message follows on its own line.
    LogUtil.logMessage(
        StringBuilder().append(tag).append(" - ")
            .append("checkCPRSessiond3150495ce4f5d1a27bf576f5f42621ffbd6a6e2e22f7d4ce331b8d0d6674bf7${this::class.simpleName}45822f54a0d0e030f75698c9252f1345982e743c9466806048f542467b3ca4f9$message")
            .append(' '),
        localizedMessage?.let { "\n$it" } ?: "",
        HyperLogger.getInstance(),
        HyperLogger.Level.ERROR,
    )
    FeatureFlags.lazyFalse
    val packageName = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
    }.getOrDefault("")
    // This block runs only when logcat is enabled and the package name contains "co.belrabex".
    // If the package lookup throws, the name is empty and the block is skipped.
    if (FeatureFlags.lazyInverse as Boolean && packageName.contains("co.belrabex")) {
        // The values below are computed but not written anywhere
        var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
        if (logcatMatcher.find()) {
            logcatTag = logcatMatcher.replaceAll("")
        }
        if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logcatTag.substring(0, 23)
        }
        this::class.simpleName
        message
        localizedMessage?.let { "\n$it" }
    }
    // The when has no else branch, so each KycException subtype needs its own fixed errorMessage
    // here.
    return APIResponse(
        errorBody = """{"error":${JSONObject.quote("$message")}}""",
        statusCode = errorCode,
        statusMessage = when (this) {
            is KycException.NetworkException -> "Network Failure"
            is KycException.HttpStatusException -> "HTTP Error"
            is KycException.ParseException -> "Unknown Error"
            is KycException.ServerException -> "Signature Verification Failed"
            is KycException.ClientError -> "Crypto Error"
        },
    )
}
