/*
 * Base activity that gets configuration, theme, analytics and logging from a Koin container and
 * applies the configured night mode before the activity is created. After creation it matches the
 * bar icon appearance to the theme. It also enables edge-to-edge drawing around contentView and
 * statusBarColor unless needsWindowStyling is false, which by default is true only for
 * HKRedirectionActivity. finishWithResult is the exit path: it logs the outcome, resets fragment
 * navigation, runs finishWithStatus cleanup, and hands a HyperKycResult back to the caller.
 */
package co.belrabex.hyperkyc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.HKThemeMode as ThemeMode
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.ui.HKRedirectionActivity
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperlogger.HyperLogger
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools

internal abstract class HKBaseActivity : AppCompatActivity(), KoinComponentHolder {

    /**
     * config reads hyperKycConfig without checking it, so code should test hasHyperKycConfig
     * first, as onCreate and onPostCreate do.
     */
    val configLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<FeatureConfig>() }
    protected val config: HyperKycConfig get() = configLazy.value.hyperKycConfig
    internal val themeLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<ThemeStyler>() }
    private val analyticsTrackerLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<BatchAnalyticsTracker>() }
    private val loggerLazy = lazy(KoinPlatformTools.defaultLazyMode()) { get<LoggerManager> { parametersOf(this) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashReporter.initialized
        // The crash guard is installed with the application context before any theming or creation
        // work.
        CrashReporter.initCrashGuard(applicationContext)
        // Without a HyperKycConfig the mode is null, which maps to MODE_NIGHT_NO, so the activity
        // starts in light mode.
        val nightMode = when (configLazy.value.run { if (hasHyperKycConfig) hyperKycConfig.themeMode else null }) {
            ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            null -> AppCompatDelegate.MODE_NIGHT_NO
        }
        // localNightMode is set before super.onCreate so the delegate applies it during creation.
        // Changing it can make AppCompat recreate the activity, hence the finishing/destroyed
        // check.
        if (delegate.localNightMode != nightMode) {
            delegate.localNightMode = nightMode
            if (isFinishing || isDestroyed) return super.onCreate(savedInstanceState)
        }
        super.onCreate(savedInstanceState)
    }

    protected open val needsWindowStyling: Boolean
        get() = this !is HKRedirectionActivity

    protected abstract val contentView: View

    protected abstract val statusBarColor: Int

    /**
     * Declared final so subclasses cannot skip bar styling. It runs after onCreate, once the
     * subclass has set up its content.
     */
    final override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (configLazy.value.hasHyperKycConfig) {
            val icc = WindowCompat.getInsetsController(window, window.decorView)
            val isLightMode = when (config.themeMode) {
                ThemeMode.LIGHT -> true
                ThemeMode.DARK -> false
                // For SYSTEM, the appearance is light unless the night bits equal
                // UI_MODE_NIGHT_YES, so an undefined night mode counts as light.
                ThemeMode.SYSTEM -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
            }
            icc.isAppearanceLightStatusBars = isLightMode
            icc.isAppearanceLightNavigationBars = isLightMode
        }
        // contentView and statusBarColor are read only when this is true.
        if (needsWindowStyling) {
            EdgeToEdgeHelper.enableEdgeToEdge(window, contentView, statusBarColor)
        }
    }

    /**
     * Log files are deleted unless the status is error. Cleanup runs on the IO dispatcher in
     * lifecycleScope, which is cancelled when the activity is destroyed.
     */
    protected open fun finishWithStatus(status: String) {
        analyticsTrackerLazy.value.start()
        if (status != "error") {
            HyperLogger.getInstance().deleteLogFolder(this.filesDir)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            BackgroundCleanup.run()
        }
    }

    /**
     * errorCode and message default to null and data to an empty map. All three are placed
     * unchanged in the HyperKycResult.
     */
    internal fun finishWithResult(status: String, errorCode: Int? = null, message: String? = null, data: Map<String, Any?> = mapOf()) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val logLine = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName ?: "N/A"
        val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (tagMatcher.find()) {
            tag = tagMatcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The debug line interpolates status, errorCode, message and the number of data entries,
        // never the data values themselves.
        MessageLogUtil.logMessage(
            logLine.append(tag).append(" - "),
            "d4f6efa520047eedaf38495f351e1f24ed394571bc1537c1da49b3889ef2133c${status}6ae395d6f8da95e52a30cd36d5ee484bd659bb7166291d4034effa0707a13f03${errorCode}b0f76b156fd88e3a426f24065c15c1464ac19f20a1418f0841855de2e1983edb${message}96e1b65b5d46e291472aaef6cef198bdfe2cc5e43232d13b4c54bc902e0f0cde${data.size}",
            " ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: javaClass.canonicalName ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag = logcatTag.substring(0, 23)
                }
                data.size
            }
        }
        // Navigation reset and finishWithStatus both run before the result is built, so overrides
        // of finishWithStatus execute ahead of setResult.
        FragmentNavigator.reset(this)
        finishWithStatus(status)
        val intent = Intent()
        // transactionId is empty when no HyperKycConfig was loaded.
        val transactionId = if (configLazy.value.hasHyperKycConfig) configLazy.value.hyperKycConfig.transactionId else ""
        val result = HyperKycResult(
            status,
            transactionId,
            data,
            errorCode,
            message
        )
        // Write the result to a cache file; its path is passed instead of the result itself
        val resultJson = Gson().toJson(result)
        val resultPath = writeDataFile(dirName = "hyperkyc_results", filename = "hyperKycResult_cacheFilePath", data = resultJson)
        // Only one of the two extras is ever put on the intent.
        if (resultPath != null) {
            intent.putExtra("hyperKycResult_cacheFilePath", resultPath)
        } else {
            // Fall back to passing the result in the intent when no file path was returned
            intent.putExtra("hyperKycResult", result)
        }
        // RESULT_OK is used for every status, including error, so the outcome travels only in the
        // result's status field.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Every get() in this class, including the lazy lookups above, resolves from this container.
     */
    final override fun getKoin(): Koin = KoinInstance.koin
}
