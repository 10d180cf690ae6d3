/*
 * Validates the launch configuration for a verification workflow, starts a remote-config fetch
 * and, once device checks pass, starts HKWebCoreActivity and passes its result back to the caller.
 * onCreate reads the serialized HyperKycConfig from the intent and stores it in the shared config
 * holder. It then themes the loader and retry views and rejects blank credentials, IDs or an
 * unknown language code before any fetch begins. The fetch runs in the view model's scope, while
 * its state is collected in the activity's lifecycle scope. The two sides meet only through
 * RemoteConfigViewModel. The retryCount, userCancelled and webCoreLaunched fields coordinate
 * retries, back-press cancellation and activity recreation.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBindings
import co.belrabex.hyperkyc.ActivityConfigLoadingBinding
import co.belrabex.hyperkyc.CaptureMilestone
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.CrashReporter
import co.belrabex.hyperkyc.WarmWebViewHolder
import co.belrabex.hyperkyc.DeviceChecks
import co.belrabex.hyperkyc.HKBaseActivity
import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.KoinViewModelFactory
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.MilestoneTracker
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.RemoteConfigViewModel
import co.belrabex.hyperkyc.ServiceAvailabilityError
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.StringConcatUtil
import co.belrabex.hyperkyc.ViewModelExtrasProvider
import co.belrabex.hyperkyc.ViewModelStoreProvider
import co.belrabex.hyperkyc.applyTint
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.loadAnimation
import co.belrabex.hyperkyc.setOnClickFunction
// STAGED: import co.belrabex.hyperkyc.ui.face.detector.FaceDetectionProcessor
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.data.models.HyperLoggerConfig
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.util.Locale
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

internal class HKConfigLoadingActivity : HKBaseActivity() {

    override val contentView: View
        get() = binding.workflowLoadingContent

    override val statusBarColor: Int
        get() = R.id.hk_config_loading_activity_content

    /**
     * Builds the view binding by hand, looking up the four required children in turn. The root is
     * inflated with no parent, so setContentView in onCreate is what attaches it.
     */
    private val binding: ActivityConfigLoadingBinding by lazy {
        val root = layoutInflater.inflate(R.layout.hk_activity_config_loading, null, false)
        // missingId is reassigned before each lookup, so when a lookup returns null the exception
        // names that view. For example, if btnCancel is found but btnRetry is absent, the message
        // names R.id.btnRetry.
        var missingId = R.id.btnCancel
        val btnCancel = ViewBindings.findChildViewById<MaterialButton>(root, missingId)
        if (btnCancel != null) {
            missingId = R.id.btnRetry
            val btnRetry = ViewBindings.findChildViewById<MaterialButton>(root, missingId)
            if (btnRetry != null) {
                missingId = R.id.lavWorkflowLoader
                val lavWorkflowLoader = ViewBindings.findChildViewById<LottieAnimationView>(root, missingId)
                if (lavWorkflowLoader != null) {
                    missingId = R.id.tvRetryTitle
                    val tvRetryTitle = ViewBindings.findChildViewById<MaterialTextView>(root, missingId)
                    if (tvRetryTitle != null) {
                        // The root itself must be a ConstraintLayout. It is passed twice, as the
                        // binding root and as workflowLoadingContent, which is what contentView
                        // returns.
                        val layout = root as ConstraintLayout
                        return@lazy ActivityConfigLoadingBinding(
                            layout,
                            btnCancel,
                            btnRetry,
                            lavWorkflowLoader,
                            tvRetryTitle,
                            layout,
                        )
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null, since every successful path
        // returns from the lazy block.
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    /**
     * Resolves WarmWebViewHolder from the activity's own Koin scope when it is a
     * KoinScopeComponent, and from the global Koin container otherwise. It is first touched by
     * initialize() in onCreate, and only on first creation.
     */
    private val workflowStarter: WarmWebViewHolder by lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        if (component is KoinScopeComponent) {
            component.scope.get<WarmWebViewHolder>(WarmWebViewHolder::class, null, null)
        } else {
            component.getKoin().get<WarmWebViewHolder>(WarmWebViewHolder::class, null, null)
        }
    }

    /**
     * On API 33 and above the typed overload returns null for a missing extra. Below 33, casting a
     * missing extra to the non-null type throws instead. Any thrown error is logged at ERROR level
     * and turned into null, and a null result on either path ends in IllegalStateException, so the
     * activity cannot start without a config.
     */
    private val hkConfig: HyperKycConfig by lazy {
        val launchIntent = intent
        val key = "hyperKycConfig"
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchIntent.getSerializableExtra(key, HyperKycConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                launchIntent.getSerializableExtra(key) as HyperKycConfig
            }
        }.onFailure { error ->
            LogUtil.logMessage(
                StringBuilder().append(logTag(launchIntent.javaClass))
                    .append(" - 94b10df456178b12a8698dc68e1c7736cde7405c95b7e821426d4cce588c1556hyperKycConfig "),
                error.localizedMessage?.let { "\n$it" } ?: "",
                HyperLogger.getInstance(),
                HyperLogger.Level.ERROR,
            )
            FeatureFlags.lazyFalse
            checkLocalLog(launchIntent.javaClass)
        }.getOrNull() ?: throw IllegalStateException("HyperKycConfig not found in intent")
    }

    /**
     * Obtained through ViewModelLazy with a factory that asks Koin for RemoteConfigViewModel, so
     * creation is deferred until the first access in fetchConfig.
     */
    internal val viewModel: RemoteConfigViewModel by ViewModelLazy(
        RemoteConfigViewModel::class,
        ViewModelStoreProvider(this),
        {
            val component: KoinComponent = this
            KoinViewModelFactory(component.getKoin(), RemoteConfigViewModel::class.java, null)
        },
        ViewModelExtrasProvider(this),
    )

    /**
     * Raised only by the retry button. fetchConfig treats any value above 0 as a retry, and
     * showRetryState shows Cancel only once it reaches 3.
     */
    internal var retryCount = 0

    private var backCallback: OnBackInvokedCallback? = null
    /**
     * Set only by onBackPressed. Once true, fetchConfig and navigateAfterChecks return at once, so
     * a fetch that completes after the user backs out cannot start another fetch or the web core.
     */
    private var userCancelled = false
    /**
     * Becomes true when HKWebCoreActivity is launched. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity does not start collecting fetch state again.
     */
    private var webCoreLaunched = false
    /**
     * Read from the launch intent in onCreate, defaulting to 0, and forwarded unchanged to
     * HKWebCoreActivity.
     */
    internal var sdkLaunchTimestamp: Long = 0

    /**
     * Registered during construction, as registerForActivityResult requires before the activity
     * starts. The web core's result code and data become this activity's result, and finish() then
     * returns them to the original caller.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        setResult(result.resultCode, result.data)
        finish()
    }
    internal var fetchStartTime: Long = 0
    /**
     * The config is placed in the shared holder before super.onCreate, so the base class's config
     * property already holds it when the validation below reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        sdkLaunchTimestamp = intent.getLongExtra("sdkLaunchTimestamp", 0)
        MilestoneTracker.track(CaptureMilestone.SDK_INIT_START)

        configLazy.value.hyperKycConfig = hkConfig
        MilestoneTracker.track(CaptureMilestone.KOIN_READY)
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        logDebug("a1eb25add2537069b4521527a148d31380c6927cfb0ea08b7d0cf8c1c4b6d105$savedInstanceState")

        logDebug("e2a10c8cdd99d8ebf3b1933839b8cb37c5d294fb2051a3dcc793767104bc9184")
        // retryCount is raised before fetchConfig reads it, so the first tap sends a count of 1
        // and the fetch is marked as a retry.
        binding.btnRetry.setOnClickFunction {
            retryCount++
            fetchConfig()
        }

        themeLazy.value.applyButtonTheme(binding.btnRetry)
        themeLazy.value.applyButtonTheme(binding.btnCancel)
        binding.btnRetry.icon = null
        themeLazy.value.applyBackground(binding.workflowLoadingContent)
        binding.lavWorkflowLoader.loadAnimation(themeLazy.value.uiConfig.animation?.loaderLottie)
        binding.lavWorkflowLoader.applyTint(this, themeLazy.value.accentColor)
        setLoaderVisible(true)

        // Only registers anything on API 33 and above; older versions reach onBackPressed through
        // the normal back path.
        registerBackCallback()

        // store common properties in Analytics
        HyperKycAnalytics.commonProperties = mutableMapOf<String, Any?>().apply {
            put("appId", config.appId)
            put("transactionId", config.transactionId)
            put("workflowId", config.workflowId)
            put("hvHkSdkVersion", "3.4.0")
        }
        logDebug("5e25c4db08c5258717f13f0016c0670e1795a3cbb27052c7d9f6256e161a4c0f")
        val config = this.config
        logDebug(
            "3815eaf3e17d6d1b28e230cde7878a2a946234e176047ed82955f012564e55c3${config.appId}",
            HyperKycConfig::class.java,
        )
        // Two validation modes exist. With isAppIdAppKeyInit, appId and appKey must both be
        // non-blank; otherwise an accessToken is required. Every failing check finishes with code
        // 101 and returns, so logger setup and the fetch never run.
        if (config.isAppIdAppKeyInit && (config.appId.isNullOrBlank() || config.appKey.isNullOrBlank())) {
            finishWithError("appId or appKey cannot be empty")
            return
        }

        if (!config.isAppIdAppKeyInit) {
            if (config.accessToken.isNullOrBlank()) {
                finishWithError("accessToken cannot be empty")
                return
            }

            // In access-token mode a blank appId is reported as an invalid accessToken, not as a
            // missing appId.
            if (config.appId.isNullOrBlank()) {
                finishWithError("invalid accessToken")
                return
            }

            if (config.workflowId.isBlank()) {
                finishWithError("workflowId cannot be empty")
                return
            }

            if (config.transactionId.isBlank()) {
                finishWithError("transactionId cannot be empty")
                return
            }
        } else {
            // The workflowId and transactionId checks are repeated here because each branch
            // returns on its own.
            if (config.workflowId.isBlank()) {
                finishWithError("workflowId cannot be empty")
                return
            }

            if (config.transactionId.isBlank()) {
                finishWithError("transactionId cannot be empty")
                return
            }

            // Runs only in appId/appKey mode and only when defaultLangCode is non-null. The
            // comparison is case-insensitive against the two-letter codes from
            // Locale.getISOLanguages, so "EN" passes while "eng" or an empty string fails.
            config.defaultLangCode?.let { langCode ->
                logDebug(
                    StringConcatUtil.concat("4f304775fb49384414bd39af2f7ca274b792f171929b7b7ef4051274303568a6", langCode),
                    String::class.java,
                )
                var isLangCodeValid = false
                // Checks if the provided language code is a valid ISO 639-1 format.
                for (code in Locale.getISOLanguages()) {
                    if (code.equals(langCode, ignoreCase = true)) {
                        isLangCodeValid = true
                        break
                    }
                }
                if (isLangCodeValid.not()) {
                    finishWithError("defaultLangCode: '${config.defaultLangCode}' is not a valid/supported language code")
                    return
                }
            }
        }

        // Logger setup, initialisation and the first fetch run only on first creation. A recreated
        // activity relies on the fetch already running in viewModelScope, which outlives the
        // activity, and collects its state again unless it has already launched the web core.
        if (savedInstanceState == null) {
            // Log files live under filesDir and are keyed by appId and transactionId joined with
            // an underscore. For example, appId "abc" with transactionId "tx1" gives "abc_tx1".
            HyperLogger.getInstance()
                .setup(
                    filesDir,
                    HyperLoggerConfig(
                        config.appId + "_" + config.transactionId,
                    ),
                )
            // The state collector is launched before the first fetch is started.
            workflowStarter.initialize()
            // STAGED: FaceDetectionProcessor.initOnce()
            launchWorkflowSetup()
            fetchConfig()
        } else {
            // On recreation no new fetch is started; collection resumes only if the web core was
            // never launched.
            webCoreLaunched = savedInstanceState.getBoolean("webCoreLaunched")
            if (!webCoreLaunched) launchWorkflowSetup()
        }
    }

    /**
     * The collector runs in lifecycleScope, so it is cancelled when this activity instance is
     * destroyed, and each recreation launches a fresh one.
     */
    private fun launchWorkflowSetup() {
        logDebug("20041ce3e18ce74901addb51743726ce284ad309e77238c3b9a150ec848c3d2c")
        lifecycleScope.launch {
            CollectStateFlowCoroutine(this@HKConfigLoadingActivity)()
        }
    }

    /**
     * Does nothing after a back press. Otherwise it resets the screen to its loading look by
     * hiding the retry title, retry button and Cancel and showing the loader, then starts the
     * fetch in the view model's scope.
     */
    internal fun fetchConfig() {
        logDebug("9093ee3cbfc9a24155f5186a1d7af99f5e1c00dd976b7c2c329af05990de6235")
        if (userCancelled) return
        fetchStartTime = System.currentTimeMillis()
        showRetryState(false)
        setLoaderVisible(true)
        binding.btnCancel.visibility = View.GONE
        val remoteConfigViewModel = viewModel
        val config = this.config
        // Copied into a local so the coroutine receives the count as it was at launch, even if the
        // button is tapped again.
        val retryCount = retryCount
        logDebug(
            "8b1016617e8fc78d0cd61e573fb678cd1b1354c7adf9acd7e0c4e8e8a6e1dd41${config.appId}" +
                "ca7f5932f93972188a999d01dc1ac46a314cc03ac448206273440b7620c920f9$retryCount",
            RemoteConfigViewModel::class.java,
        )
        val isRetry = retryCount > 0
        // The view model gets its own start time alongside the activity's fetchStartTime; both are
        // taken at launch of each fetch.
        remoteConfigViewModel.fetchStartTime = System.currentTimeMillis()
        MilestoneTracker.track(CaptureMilestone.CONFIG_FETCH_START)
        remoteConfigViewModel.viewModelScope.launch {
            FetchRemoteConfigCoroutine(remoteConfigViewModel, retryCount, config, isRetry)()
        }
    }

    internal fun setLoaderVisible(visible: Boolean) {
        binding.lavWorkflowLoader.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Cancel's click handler is replaced on every call, so it finishes with the latest resId and
     * message. A null customErrorMessage leaves the previous title text in place. The title and
     * retry button are always shown or hidden together.
     */
    internal fun showRetryState(show: Boolean, resId: Int? = null, customErrorMessage: String? = null) {
        logDebug(
            "bfcc3145e6097f3aab59e0ed55082485a50148a721d116e581c0dc9f571f4cfe$show" +
                "bf3ced304cba7ccb8c949666c787d17d129a47bd762cc27dbe0e568720116a8d$resId" +
                "fc85fae79a82c57e8a2280429bea246f6f5a9c9cafab08cdec26cab518e7dfeb$customErrorMessage",
        )
        binding.btnCancel.setOnClickFunction {
            finishWithResult("error", resId, customErrorMessage)
        }
        customErrorMessage?.let {
            binding.tvRetryTitle.text = it
        }
        listOf(
            binding.tvRetryTitle,
            binding.btnRetry,
        ).forEach { it.visibility = if (show) View.VISIBLE else View.GONE }

        // Cancel appears only on the error state after three retries. With retryCount at 2 it
        // stays hidden; after the third retry fails it shows. Only fetchConfig hides it again,
        // since a false show does not touch it.
        if (retryCount >= 3 && show) {
            binding.btnCancel.visibility = View.VISIBLE
        }
    }

    /**
     * Code 101 marks every input-validation failure found in onCreate.
     */
    private fun finishWithError(message: String?) {
        logDebug(StringConcatUtil.concat("45a7c55f4d0b904d3bc231c048c819b6cbe9f2f76cd4f8a34ce6e538cc97baad", message))
        finishWithResult("error", 101, message)
    }

    /**
     * The flag is set before finishing, so any fetch still in flight is stopped at the
     * userCancelled checks. The activity then finishes with "user_cancelled" and code 103.
     */
    override fun onBackPressed() {
        logDebug("0e8edb40502cc2506659e9146c00966741d2ebb004d393caf9e7445ee9e7f002")
        userCancelled = true
        finishWithResult("user_cancelled", 103)
    }

    /**
     * On API 33 and above, back events arrive through the dispatcher. The callback forwards them
     * to onBackPressed so both paths cancel the same way, and the reference is kept so onDestroy
     * can unregister it.
     */
    private fun registerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = OnBackInvokedCallback {
                onBackPressed()
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backCallback!!,
            )
        }
    }

    /**
     * The callback is unregistered and cleared before super.onDestroy so the dispatcher holds no
     * reference to a destroyed activity.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback!!)
            backCallback = null
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onCreate to decide whether collection resumes after recreation.
        outState.putBoolean("webCoreLaunched", webCoreLaunched)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logDebug("3f6ed2f98a4892cd661277ae69d9856a70fe908e0769d0e1604db5bbc6f80df9$newConfig")
    }

    /**
     * Checks that the Play Store, Play Services and WebView are available, then either launches
     * HKWebCoreActivity or finishes with the matching error.
     */
    internal fun navigateAfterChecks() {
        logDebug("eab28cb27d594fb75533e37ba8c36b08feba7490422b0fc396a301ddd0702ae0")
        if (userCancelled) return
        reportFullyDrawn()
        val context = applicationContext
        // The skip flag bypasses only the Play Store and Play Services checks; the WebView checks
        // always run.
        val skipPlayChecks = configLazy.value.remoteConfig.shouldSkipPlayChecksForWebCore()
        // The first failing condition wins. For example, a device with no Play Store and a
        // disabled WebView reports PLAY_STORE_NOT_INSTALLED. A Play Services version of 0 counts
        // as not installed.
        val error = when {
            skipPlayChecks.not() && DeviceChecks.playStorePackage(context) == null -> ServiceAvailabilityError.PLAY_STORE_NOT_INSTALLED
            skipPlayChecks.not() && DeviceChecks.playServicesVersion(context) == 0 -> ServiceAvailabilityError.PLAY_SERVICES_NOT_INSTALLED
            DeviceChecks.webViewPackage(context) == null -> ServiceAvailabilityError.WEBVIEW_NOT_INSTALLED
            DeviceChecks.isWebViewEnabled(context).not() -> ServiceAvailabilityError.WEBVIEW_DISABLED
            else -> null
        }
        logDebug(
            "fe2eced45cbe3e73203cd83fbd5a3e8c5f3bf37c29006f5fb02233e90c63bcf1$context" +
                "5b19d23c8c004c3c7093e1b234a3bd16c3eff67b34724671af059c70a30635b5$error",
            context.javaClass,
        )

        // Device failures finish with code 127 and the error's own message. The crash-report tag
        // records which mode was taken.
        if (error != null) {
            logDebug("c7243af367ac0f7161f4a54f12f24e5eab4dc5167bf2fed664ee27339f70b79e")
            CrashReporter.setTag("web-core-mode", "no")
            finishWithResult("error", 127, error.errorMessage)
        } else {
            CrashReporter.setTag("web-core-mode", "yes")
            val intent = Intent(this, HKWebCoreActivity::class.java).apply {
                action = "co.belrabex.hyperkyc.REQUEST"
                putExtra("sdkLaunchTimestamp", sdkLaunchTimestamp)
            }
            // The launch is gated on userCancelled. webCoreLaunched is set right after, so a state
            // saved from then on records the launch.
            if (userCancelled.not()) {
                resultLauncher.launch(intent)
                webCoreLaunched = true
                // Zero resources for both directions remove the transition animation between this
                // screen and the web core.
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
            }
        }
    }

    // Builds the log tag from the calling class name, falling back to the given class.
    private fun logTag(source: Class<*>): String {
        // Uses the simple name from the first stack-trace element, then the source's canonical
        // name, then "N/A". Matches of the anonymous-class pattern are stripped.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: source.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26 a log tag may be at most 23 characters, so a 30-character name keeps only
        // its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private fun checkLocalLog(source: Class<*>) {
        // Reads the host package name through reflection on AppGlobals. Any failure yields "",
        // which cannot contain the required substring, so the check is skipped.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application)
                .packageName
        }.getOrDefault("")
        // Local logging also needs the host package name to contain "co.belrabex".
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag(source)
        }
    }

    private fun logDebug(message: String?, source: Class<*> = HKConfigLoadingActivity::class.java) {
        // Each message is prefixed with the tag and " - ", and a null message is written as "null
        // ", at DEBUG level.
        MessageLogUtil.logMessage(
            StringBuilder().append(logTag(source)).append(" - "),
            message ?: "null ",
            " ",
            HyperLogger.getInstance(),
            HyperLogger.Level.DEBUG,
        )
        if (!FeatureFlags.lazyFalse) {
            checkLocalLog(source)
        }
    }
}
