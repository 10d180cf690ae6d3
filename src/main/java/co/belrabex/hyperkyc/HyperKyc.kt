package co.belrabex.hyperkyc

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.webCore.ui.HKConfigLoadingActivity
import com.google.gson.Gson
import java.io.File
import org.json.JSONObject

/**
 * The SDK's entry point for a host app.
 *
 *     val launcher = registerForActivityResult(HyperKyc.Contract()) { result -> ... }
 *     launcher.launch(HyperKycConfig(appId, appKey, workflowId, transactionId))
 *
 * Events the workflow sends while it runs go to [eventListener]; [prefetch] prepares a launch.
 */
object HyperKyc {
    /** Longest string input kept in the launch intent; longer ones are passed as file paths. */
    const val INTENT_BUNDLE_SIZE_LIMIT: Int = 100 * 1024

    /** Receives the workflow's in-flow events (on the main thread). */
    @JvmStatic
    var eventListener: ((JSONObject) -> Unit)? = null

    /** Launches a workflow for a [HyperKycConfig]; the output is its [HyperKycResult] (null if none came back). */
    class Contract : ActivityResultContract<HyperKycConfig, HyperKycResult?>() {
        override fun createIntent(context: Context, input: HyperKycConfig): Intent = launchIntent(context, input)

        override fun parseResult(resultCode: Int, intent: Intent?): HyperKycResult? = readResult(intent)
    }

    /** The intent that starts a workflow; start it for result and read the result with [readResult]. */
    @JvmStatic
    fun launchIntent(context: Context, config: HyperKycConfig): Intent {
        init(context)
        sanitizeConfig(context, config)
        return Intent(context, HKConfigLoadingActivity::class.java)
            .putExtra("hyperKycConfig", config)
            .putExtra("sdkLaunchTimestamp", System.currentTimeMillis())
    }

    /** The result carried by the workflow's result intent: from the result file, or inline. */
    @JvmStatic
    fun readResult(intent: Intent?): HyperKycResult? {
        intent ?: return null
        intent.getStringExtra("hyperKycResult_cacheFilePath")?.let { path ->
            return Gson().fromJson(File(path).readText(), HyperKycResult::class.java)
        }
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("hyperKycResult", HyperKycResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("hyperKycResult") as? HyperKycResult
        }
    }

    /**
     * Ahead of a launch: fetches the app's remote config (and the workflow's UI texts) and warms the
     * web-core WebView for the workflow, so the launch that follows starts faster. Call on the main thread.
     */
    @JvmStatic
    fun prefetch(context: Context, appId: String, workflowId: String) {
        init(context)
        KoinInstance.koin.get<ConfigRepository>().prefetch(appId, workflowId) { }
        WorkflowInitAction(KoinInstance.koin.get<WarmWebViewHolder>(), context.applicationContext, appId, workflowId).run()
    }

    internal fun dispatchEvent(event: JSONObject) {
        eventListener?.invoke(event)
    }

    /** Once per process: the application context, the Koin graph, hunter mode. */
    @Synchronized
    private fun init(context: Context) {
        if (initialized) return
        AppContext.appCtx = context.applicationContext
        KoinInstance.koin
        HunterModeUtils.initHunterMode(context)
        initialized = true
    }

    private var initialized = false
}
