/*
 * Tests how a host app starts a HyperKyc workflow and reads its HyperKycResult, running both
 * activities under Robolectric. `launch` opens the Host activity and fires the contract. It then
 * builds the SDK activity from the intent the host started. `result` waits for that activity to
 * finish and hands its result code and intent back to the host, where the contract callback fills
 * `Host.result`. `waitUntil` drains the main looper between checks, so posted UI work and network
 * callbacks can run. Tests that need a server call `startBackend` before `launch`, and each test
 * calls `launch` before `result` or `view`.
 */
package co.belrabex.hyperkyc

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.data.models.HyperLoggerConfig
import java.io.File
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The start of a workflow as a host app sees it: launch through HyperKyc, read the HyperKycResult. */
@RunWith(RobolectricTestRunner::class)
class HyperKycStartTest {

    /**
     * The launcher is registered in a field initializer, that is during construction. The Activity
     * Result API needs registration before the activity reaches STARTED, and registering later
     * would throw.
     */
    class Host : ComponentActivity() {
        /**
         * Stays null until the host receives the SDK's result. `result()` dereferences it with
         * `!!`.
         */
        var result: HyperKycResult? = null
        val launcher = registerForActivityResult(HyperKyc.Contract()) { result = it }
    }

    /**
     * Both controllers are assigned only in `launch`, so `result()` and `view()` throw
     * UninitializedPropertyAccessException if a test calls them first.
     */
    private lateinit var host: ActivityController<Host>
    private lateinit var sdk: ActivityController<Activity>

    private fun launch(config: HyperKycConfig) {
        host = Robolectric.buildActivity(Host::class.java).setup()
        host.get().launcher.launch(config)
        // `peek` leaves the started intent queued. `result()` takes the same entry later with
        // `nextStartedActivityForResult`, because `receiveResult` needs the intent the host
        // actually started.
        val started = shadowOf(host.get()).peekNextStartedActivityForResult().intent
        // The SDK activity class is not named here. It is loaded from the component of the started
        // intent, and the activity is built with that intent so it receives the launch config.
        @Suppress("UNCHECKED_CAST")
        sdk = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
    }

    private fun result(): HyperKycResult {
        // The SDK sets its result before finishing, so `isFinishing` marks the point where the
        // result code and intent can be read.
        waitUntil { sdk.get().isFinishing }
        val forResult = shadowOf(host.get()).nextStartedActivityForResult
        val finished = shadowOf(sdk.get())
        // Delivering the result runs the contract's result parsing and the Host callback. If no
        // callback ran, the `!!` on the next line throws.
        shadowOf(host.get()).receiveResult(forResult.intent, finished.resultCode, finished.resultIntent)
        return host.get().result!!
    }

    /**
     * Fails with IllegalStateException("timed out") once 15 seconds pass. Each round idles the
     * main looper and then sleeps 20 ms so background threads can move forward.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The backend stand-in on [PORT], for this test's app (HyperKyc takes the app context once per process). The SDK's
     * one HTTP client reuses, unchecked, connections it kept to the stand-in an earlier test stopped on this port: drop them.
     */
    private fun startBackend(): BackendStandIn {
        // The cast assumes the Retrofit call factory is an OkHttpClient. `evictAll` closes its
        // idle pooled connections, so the next request opens a fresh socket to the new server.
        AppContext.appCtx = RuntimeEnvironment.getApplication()
        (KoinInstance.koin.get<RetrofitProvider>().createRetrofit("http://127.0.0.1:$PORT/").callFactory() as OkHttpClient).connectionPool.evictAll()
        return BackendStandIn().start(PORT)
    }

    /**
     * The `!!` fails with a NullPointerException when the SDK's current layout has no view with
     * that id.
     */
    private fun view(id: Int): View = sdk.get().findViewById<View>(id)!!

    @Test
    fun badInputEndsWith101() {
        // The appKey is empty, so the SDK is expected to end straight away with code 101. The
        // transaction id is echoed back from the config.
        launch(HyperKycConfig("bad-input-app", "", "wf", "txn-101"))
        val result = result()
        assertEquals(listOf("error", 101, "appId or appKey cannot be empty", "txn-101"),
            listOf(result.status, result.errorCode, result.errorMessage, result.transactionId))
    }

    @Test
    fun backOnTheLoadingScreenEndsWith103() {
        launch(HyperKycConfig("back-app", "key", "wf", "txn-103"))
        // Back is pressed while the first screen is still loading, before any response arrives.
        sdk.get().onBackPressed()
        assertEquals("user_cancelled" to 103, result().let { it.status to it.errorCode })
    }

    @Test
    fun configFetchFailureShowsRetryAndCancelAfterThreeRetriesEndsWith111() {
        // Nothing listens at the base URL: every fetch fails.
        launch(HyperKycConfig("offline-app", "key", "wf", "txn-111"))
        // The attempts run from 0 to 3. Retry is clicked after failures 0, 1 and 2. Cancel must be
        // hidden until the fourth failure (attempt 3), which comes after three retries.
        repeat(4) { attempt ->
            waitUntil { view(R.id.btnRetry).visibility == View.VISIBLE }
            assertEquals(attempt == 3, view(R.id.btnCancel).visibility == View.VISIBLE)
            if (attempt < 3) view(R.id.btnRetry).performClick()
        }
        view(R.id.btnCancel).performClick()
        val result = result()
        // The expected message is read from the SDK's own string resource through its activity, so
        // the assertion follows the configured locale.
        assertEquals(listOf("error", 111, sdk.get().getString(R.string.hk_api_error_message)),
            listOf(result.status, result.errorCode, result.errorMessage))
    }

    @Test
    fun aLoadingScreenRecreatedWhileTheFetchFailsStillOffersRetry() {
        launch(HyperKycConfig("offline-app", "key", "wf", "txn-rot"))
        // Destroys and recreates the SDK activity while the fetch is still failing. The test
        // passes only if the new instance still shows retry.
        sdk.recreate()
        waitUntil { view(R.id.btnRetry).visibility == View.VISIBLE }
    }

    @Test
    fun missingWebViewEndsWith127() {
        // example-app's remote config skips the Play checks; the device has no WebView provider.
        val backend = startBackend()
        // `finally` stops the server even when an assertion fails, which frees PORT for the next
        // test.
        try {
            launch(HyperKycConfig("example-app", "key", "wf", "txn-127"))
            val result = result()
            assertEquals(listOf("error", 127, ServiceAvailabilityError.WEBVIEW_NOT_INSTALLED.errorMessage),
                listOf(result.status, result.errorCode, result.errorMessage))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun errorEndUploadsTheKeptLogFileAndDeletesIt() {
        val backend = startBackend()
        try {
            // The log file is named `<appId>_<transactionId>.log` under `filesDir/hyperlogger` and
            // is written before launch.
            val log = File(AppContext.appCtx.filesDir, "hyperlogger/logs-app_txn-logs.log")
                .apply { parentFile!!.mkdirs(); writeText("kept log line\n") }
            // The empty appKey forces the error-101 end, and the log upload is expected on that
            // path.
            launch(HyperKycConfig("logs-app", "", "wf", "txn-logs"))
            assertEquals("error" to 101, result().let { it.status to it.errorCode })
            // Deletion happens after upload and may come after the result, so it is polled for.
            waitUntil { !log.exists() }
            assertEquals("kept log line\n", String(backend.logUploads["logs-app/logs-app_txn-logs.log"]!!))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun longStringInputsAreHandedOverAsFiles() {
        // One character over the limit. Per the assertions below, a string of this length is
        // written to a file.
        val long = "x".repeat(HyperKyc.INTENT_BUNDLE_SIZE_LIMIT + 1)
        val config = HyperKycConfig("inputs-app", "key", "wf", "txn-inputs")
        config.setInputs(mapOf("document" to long, "name" to "Ada", "age" to 36))
        // `launchIntent` rewrites `config.inputs` in place. The long value becomes a file path,
        // while the short string and the Int stay unchanged.
        HyperKyc.launchIntent(RuntimeEnvironment.getApplication(), config)
        assertEquals(long, File(config.inputs["document"] as String).readText())
        assertEquals(mapOf("name" to "Ada", "age" to 36), config.inputs - "document")
    }

    @Test
    fun aResultWrittenToAFileStaysOutOfTheSessionLog() {
        val app = RuntimeEnvironment.getApplication()
        HyperLogger.getInstance().setup(app.filesDir, HyperLoggerConfig("pii-app_txn-pii"))
        try {
            // `writeDataFile` returns non-null when the write succeeded. The written content must
            // then be absent from the session log.
            assertEquals(true, app.writeDataFile("hyperkyc_results", "hyperKycResult_cacheFilePath", """{"name":"Ada Lovelace"}""") != null)
            assertFalse(File(app.filesDir, "hyperlogger/pii-app_txn-pii.log").readText().contains("Ada Lovelace"))
        } finally {
            // Removes the logger folder so later tests in the same process start without this log.
            HyperLogger.getInstance().deleteLogFolder(app.filesDir)
        }
    }

    companion object {
        /** The port "hyperkyc.baseUrl" points at (the build sets it; 18089 when run otherwise). */
        val PORT: Int = Regex(""":(\d+)/?$""").find(
            System.getProperty("hyperkyc.baseUrl") ?: "http://127.0.0.1:18089/".also { System.setProperty("hyperkyc.baseUrl", it) },
        )!!.groupValues[1].toInt()
    }
}
