/*
 * Loads the app config, the default config and a UI config through configApi. The last app config
 * is cached together with the id it was fetched for, and the last default config is cached alone,
 * so calls that are not forced can skip the request. prefetch runs fetchRemoteConfig and then,
 * when a second id is given, fetchUiConfig on an IO scope, and reports the outcome through a
 * callback; cancelPrefetch stops that work. Forced calls (completed = true) ignore the cache and
 * ask for a refresh, while other calls pass a cache age of 3600 seconds. Debug logs are tagged
 * with a class name taken from the stack trace.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.core.models.DefaultRemoteConfig
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperkyc.ui.config.UIConfig
import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject

internal class ConfigRepository(
    private val configApi: RemoteConfigService,
    internal val uiConfigStore: UIConfigHolder
) : KoinComponentHolder {

    /**
     * Resolved lazily from the Koin instance that getKoin returns.
     */
    private val session: FeatureConfig by inject()
    /**
     * Holds the running prefetch so that an overlapping call can see it is active and return.
     */
    private var prefetchJob: Job? = null
    /**
     * Because of the SupervisorJob, a failed prefetch does not cancel the scope, so later
     * prefetches can still launch.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    @Volatile private var cachedRemoteConfig: Pair<String, RemoteConfig>? = null
    @Volatile private var cachedDefaultConfig: DefaultRemoteConfig? = null

    // Only one prefetch runs at a time; a call while one is active is ignored
    fun prefetch(appId: String, txnId: String?, onComplete: (Boolean) -> Unit) {
        if (prefetchJob?.isActive == true) return

        prefetchJob = prefetchScope.launch {
            // Passes appId as the id and allows the cached config; any thrown error other than
            // cancellation becomes null, which reports false. A cancelled prefetch reports nothing.
            val remoteConfig = runCatching { fetchRemoteConfig(appId, completed = false) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            // The UI config's result is not kept here, and a failed UI fetch does not change the
            // value passed to onComplete.
            if (remoteConfig != null && txnId != null) {
                fetchUiConfig(appId, txnId)
            }
            // If cancelPrefetch runs after the network calls finish but before the callback, this
            // throws, so onComplete is not called.
            ensureActive()
            onComplete(remoteConfig != null)
        }
    }

    fun cancelPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
    }




    // Without a forced refresh, a cached config for the same id is returned
    suspend fun fetchRemoteConfig(txnId: String, completed: Boolean): RemoteConfig? {

        // Example: after a fetch for "a", fetchRemoteConfig("a", false) returns the cached config
        // without a request, while fetchRemoteConfig("b", false) makes a request and, if it gets a
        // body, replaces the cache with the "b" entry.
        if (!completed) {
            val cached = cachedRemoteConfig
            if (cached != null && cached.first == txnId) {
                return cached.second
            }
        }

        val response = if (completed) {
            configApi.fetchAppConfig(
                appId = txnId,
                requestConfig = RequestConfig(forceRefresh = true)
            )
        } else {
            configApi.fetchAppConfig(
                appId = txnId,
                requestConfig = RequestConfig(cacheMaxAgeSeconds = 3600)
            )
        }

        // A missing body returns null and leaves the previous cache entry in place.
        val remoteconfig = response.body() ?: return null
        cachedRemoteConfig = Pair(txnId,remoteconfig)
        return remoteconfig
    }

    suspend fun fetchDefaultConfig(completed: Boolean): DefaultRemoteConfig? {

        // This cache has no key, so any stored value is returned until a forced fetch replaces it.
        if (!completed) {
            val cached = cachedDefaultConfig
            if (cached != null) {
                return cached
            }
        }
        val response = if (completed) {
            configApi.fetchDefaultConfig(
                requestConfig = RequestConfig(forceRefresh = true)
            )
        } else {

            configApi.fetchDefaultConfig(
                requestConfig = RequestConfig(cacheMaxAgeSeconds = 3600)
            )
        }

        val defaultConfig = response.body() ?: return null
        cachedDefaultConfig=defaultConfig
        return defaultConfig


    }

    internal suspend fun fetchUiConfig(txnId: String, uiId: String): UIConfig? {
        logMessage { "f667f0df607e870ff5db6135bfe9cdf253f2da0fc026c83b0ccc7858894eb506${txnId}73319bd2d7c3c21657dcde73892f4e715888454ede787f267fdfdac213665f24$uiId" }
        // The bucket is chosen again on every call, so a change in hunter mode takes effect on the
        // next fetch.
        val prefix = when {
            HunterModeUtils.isHunterMode() -> {
                "hv-hunter-config"
            }
            else -> "hv-central-config"
        }

        // Any thrown error is logged with its message and turns into null; a null body also gives
        // null but goes through the success log.
        return runCatching {
            configApi.fetchUiConfig(
                bucket = prefix,
                appId = txnId,
                workflowId = uiId,
                requestConfig = RequestConfig(cacheMaxAgeSeconds = 3600)
            ).body()
        }.onSuccess {
            logMessage { "34e0daedc3d2a1c5afb9cf5254c7ac179df3d1579750c35b93afa034bee0a30f" }
        }.onFailure {
            logMessage { "5c5bd7f13e8b198c7d400bb3b68605ecb9307e3bc75ff5acb726027ed9f47c80${it.message}" }
        }.getOrNull()
    }

    // Logs at debug level, tagged with the simple name of the calling class
    private inline fun logMessage(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = callerTag()
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
                message()
            }
        }
    }

    // Tags longer than 23 characters are cut on API levels below 26
    private inline fun callerTag(): String {
        // Uses the simple name of the first stack frame's class, or else this class's canonical
        // name, or else "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: ConfigRepository::class.java.canonicalName
            ?: "N/A"
        // Any parts that match the anonymous-class pattern are removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    /**
     * Injected fields such as session are resolved against this shared Koin instance.
     */
    override fun getKoin(): Koin = KoinInstance.koin

}
