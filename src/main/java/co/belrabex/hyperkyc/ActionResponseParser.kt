/*
 * Turns a JSON response body into a ResultState. parse wraps parseResponse so that any thrown
 * error is logged and yields ResultState.Empty instead of propagating. parseResponse walks
 * result.summary, reads action, retakeMessage and the first details code, and matches action
 * against retakeActions to choose Retry or Final. Every log line is prefixed with callerName, and
 * the code may then call checkBelraBexPackage depending on FeatureFlags.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import org.json.JSONObject
import java.lang.reflect.Method

/**
 * 从响应中提取 action 字段并分类为 ResultState
 */
class ActionResponseParser : EmptyMarker {

    companion object {

        /**
         * 需要重拍的 action 名称集合
         */
        val retakeActions = setOf(
            "retake"
        )
    }

    /** 解析响应，出错时记录日志并返回 Empty.instance */
    fun parse(responseBody: String?): ResultState {
        return try {
            parseResponse(responseBody)
        } catch (t: Throwable) {
            logError(t)
            ResultState.Empty
        }
    }

    /** 缺少 result.summary 或 action 时返回 Empty.instance */
    private fun parseResponse(responseBody: String?): ResultState {
        if (responseBody.isNullOrBlank()) {
            logDebug(" - 04864a2ef12b5acea3e965a765b99c981d8e1b9913f485e5098f5db1fc301db9 ")
            return ResultState.Empty
        }

        // Malformed JSON throws here and parse turns that into Empty, while a missing result or
        // summary object yields Empty directly.
        val summary = JSONObject(responseBody)
            .optJSONObject("result")
            ?.optJSONObject("summary") ?: run {
            logDebug(" - 81040e2df1c64c497b2af95751cee68275d511befe591dce7d63d6fa079cc4f9 ")
            return ResultState.Empty
        }

        val action = summary.optString("action", "")
        if (action.isBlank()) {
            logDebug(" - 1bd5ff8bffd6745bf37e437e92f36d0732cf48e6fdb9e78fa9b92fd095375936 ")
            return ResultState.Empty
        }

        // The default text applies when summary has no retakeMessage key.
        val retakeMessage = summary.optString("retakeMessage", "Please try again")
        val details = summary.optJSONArray("details")
        // Only the first details entry is read, and getJSONObject throws if that entry is not an
        // object, which parse turns into Empty.
        val detailCode = if (details != null && details.length() > 0) {
            details.getJSONObject(0).optString("code", null)
        } else null
        val isRetry = retakeActions.any { it.equals(action, ignoreCase = true) }

        HyperLogger.getInstance().log(
            HyperLogger.Level.DEBUG,
            "${callerName()} - d96fae74eff9e235248c55df221500902d06a4941986d0c2d03cae9e04bca47f${action}5536af87719bf6225bffdc1d44908bbb5fbdf4551bb87212f24d7fa081c60e62${isRetry}934eeaed8a117edae7f6530b6ff22303798a6d8ed62e05a9f648c5859de928dc${retakeMessage}9c238135af6c8b346a3b05340e9ea71916c9597741e6300fbaa496869f4424ef$detailCode ",
        )
        if (!FeatureFlags.lazyFalse) checkBelraBexPackage()

        return if (isRetry) ResultState.Retry(retakeMessage, action, detailCode)
        else ResultState.Final(action)
    }

    private fun callerName(): String {
        // Takes the class of the top stack frame, which is the class running callerName, and keeps
        // the part after the last dot, so co.belrabex.hyperkyc.ActionResponseParser becomes
        // ActionResponseParser.
        val raw = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: ActionResponseParser::class.java.canonicalName ?: "N/A"
        val name = ClassNamePatterns.anonymousClass.matcher(raw).let { matcher ->
            if (matcher.find()) matcher.replaceAll("") else raw
        }
        // Below API 26, names longer than 23 characters are cut to 23, the platform's log tag
        // length limit on those versions.
        return if (name.length > 23 && Build.VERSION.SDK_INT < 26) name.substring(0, 23) else name
    }

    private fun logDebug(msg: String) {
        HyperLogger.getInstance().log(HyperLogger.Level.DEBUG, "${callerName()}$msg")
        if (!FeatureFlags.lazyFalse) checkBelraBexPackage()
    }

    private fun logError(t: Throwable) {
        val traceMsg = t.localizedMessage?.let { "\n$it" } ?: ""
        HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "${callerName()} - e8719c17bf8ad573e84f5345fa356df589d7e166f7113998db88bf0c8e19b188 $traceMsg")
        FeatureFlags.lazyFalse
        checkBelraBexPackage()
    }

    /** 读取宿主包名并检查，结果不被使用 */
    private fun checkBelraBexPackage() {
        // Reads the application package name by reflection on AppGlobals, and any failure leaves
        // pkg empty.
        val pkg = runCatching {
            val gClass = Class.forName("android.app.AppGlobals")
            val gMethod: Method = gClass.getMethod("getInitialApplication")
            (gMethod.invoke(null) as Application).packageName
        }.getOrDefault("")

        if (!FeatureFlags.lazyInverse) return
        if (!pkg.contains("co.belrabex")) return
        val caller = callerName()
    }

}
