/*
 * Runs single jobs of a workflow that WebCorePage serves to HKWebCoreActivity. Each test sets the
 * workflow JSON, builds the activity and reads the host-side result from its result intent once it
 * finishes. Steps are passed as JSON strings and joined into the steps array, so start() with no
 * steps gives an empty workflow. setUp puts the session config in Koin and resets dialogs and the
 * page's list of evaluated scripts; tearDown clears the workflow and the host's event listener.
 * Location tests set the shadow LocationManager's providers and fixes. The browser test passes
 * intents between HKBrowserActivity, HKRedirectionActivity and the web-core screen by hand, since
 * Robolectric only records started activities.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.WarmWebViewHolder
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.HyperKyc
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.LocationHelper
import co.belrabex.hyperkyc.LocationResult
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.ui.HKBrowserActivity
import co.belrabex.hyperkyc.ui.HKRedirectionActivity
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The jobs the page drives, each as the web-core screen runs it with the page stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebCorePage::class])
class WebCoreJobsTest {

    /**
     * Rebuilt by start in each test.
     */
    private lateinit var screen: ActivityController<HKWebCoreActivity>

    @Before
    fun setUp() {
        AppContext.appCtx = RuntimeEnvironment.getApplication()
        // What the config-loading screen leaves in the session before it starts the web-core screen.
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig = HyperKycConfig("example-app", "app-key", "example-workflow", "txn-web")
        // Reset so getLatestDialog cannot return a dialog left over from an earlier test.
        ShadowDialog.reset()
        // Cleared so checks on evaluated scripts see only this test's calls.
        WebCorePage.evaluated.clear()
    }

    @After
    fun tearDown() {
        WebCorePage.workflow = null
        // The listener is set on HyperKyc itself, so it is cleared to keep it from seeing events
        // in later tests.
        HyperKyc.eventListener = null
    }

    private fun start(vararg steps: String) {
        // For example, start() gives {"steps":[]} and start(a, b) gives {"steps":[a,b]}.
        WebCorePage.workflow = """{"steps":[${steps.joinToString(",")}]}"""
        screen = Robolectric.buildActivity(HKWebCoreActivity::class.java).setup()
    }

    /**
     * Polls by idling the main looper with 10 ms sleeps in between, failing after 15 s.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun result(): HyperKycResult {
        waitUntil { screen.get().isFinishing }
        return HyperKyc.readResult(shadowOf(screen.get()).resultIntent)!!
    }

    /**
     * Step data is keyed by step id and comes back as a Map, wrapped here for field reads.
     */
    private fun data(result: HyperKycResult, step: String) = JSONObject(result.data[step] as Map<*, *>)

    @Test
    fun thePagesFinalResultReachesTheHost() {
        // An empty workflow, so the page's final result is all there is.
        start()
        val result = result()
        // The transaction id comes from the config set in setUp; there is no error code and the
        // data are empty.
        assertEquals(listOf("auto_approved", "txn-web", null, emptyMap<String, Any?>()),
            listOf(result.status, result.transactionId, result.errorCode, result.data))
    }

    @Test
    fun aPrefetchedWebViewIsTakenOverByTheLaunch() {
        // Idling runs the work prefetch posted, so the warmed WebView exists before the launch.
        HyperKyc.prefetch(RuntimeEnvironment.getApplication(), "example-app", "example-workflow")
        shadowOf(Looper.getMainLooper()).idle()
        // Kept before the launch so its identity can be compared afterwards.
        val warmed = KoinInstance.koin.get<WarmWebViewHolder>().getWebView()
        start()
        // The activity uses the prefetched instance rather than a new one.
        assertSame(warmed!!, screen.get().webView)
        assertEquals("auto_approved", result().status)
    }

    @Test
    fun anEventFromThePageReachesTheHostsListener() {
        val events = mutableListOf<String>()
        // Each event arrives as a JSONObject; only its name is kept.
        HyperKyc.eventListener = { events += it.getString("name") }
        start("""{"id":"e","type":"event","input":{"name":"step_started"}}""")
        assertEquals("auto_approved", result().status)
        // Exactly one entry, so the event reached the listener once.
        assertEquals(listOf("step_started"), events)
    }

    @Test
    fun theWebViewModuleShowsItsPageAndHandsItsResultToTheWorkflow() {
        // initData is a JSON string inside the input; the page's result returns it as an object
        // together with info.
        start("""{"id":"page","type":"webview","input":{"url":"https://pages.example/step","initData":"{\"a\":1}","info":"Jane's step"}}""")
        val page = JSONObject(data(result(), "page").getString("result"))
        assertEquals(1, page.getJSONObject("initData").getInt("a"))
        assertEquals("Jane's step", page.getString("info"))
    }

    @Test
    fun backOnAModuleScreenEndsTheWorkflowWithoutLooping() {
        // action=stay keeps the page open, so back is pressed while the module screen is shown.
        start("""{"id":"page","type":"webview","input":{"url":"https://pages.example/step?action=stay"}}""")
        // Waits until a module fragment occupies flContent.
        waitUntil { screen.get().supportFragmentManager.findFragmentById(R.id.flContent) != null }
        screen.get().onBackPressedDispatcher.onBackPressed()
        val result = result()
        // result() returning at all shows the back press ended the run and did not loop.
        assertEquals("user_cancelled" to 103, result.status to result.errorCode)
    }

    @Test
    fun theModulePageGetsTheDeviceLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last-known GPS fix stamped now, so it counts as recent.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis()
        })
        start("""{"id":"page","type":"webview","input":{"url":"https://pages.example/step?action=location"}}""")
        // The fix reaches the page's result under location.coords.
        val coords = JSONObject(data(result(), "page").getString("result")).getJSONObject("location").getJSONObject("coords")
        assertEquals(12.97 to 77.59, coords.getDouble("latitude") to coords.getDouble("longitude"))
        // The location was handed to the page through this callback script.
        assertTrue(WebCorePage.evaluated.any { it.startsWith("window.nativeLocationResultCallback(") })
    }

    @Test
    fun aGpsRequestThatEndsWithoutAFixFallsBackToTheNetworkProvider() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Two hours old by the clock (so not reused as last-known), but current for the network request.
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis() - 7_200_000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Unconfined runs fetchLocation on this thread up to its first suspension, so the GPS
        // request is already waiting when GPS is switched off next.
        val fetch = CoroutineScope(Dispatchers.Unconfined).async { LocationHelper.fetchLocation(app) }
        // GPS is turned off while its request waits: the request ends with a null location.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Blocks until the fallback to the network provider completes.
        val result = runBlocking { fetch.await() }
        // The cast fails the test if the fetch did not succeed.
        assertEquals(LocationManager.NETWORK_PROVIDER, (result as LocationResult.Success).provider)
    }

    @Test
    fun theGpsGateBeforeACaptureEndsWith108WhenTheUserCancelsTheSheet() {
        // Location is required and none is stored yet, so the gate runs before the capture.
        KoinInstance.koin.get<FeatureConfig>().run { hyperKycConfig.useLocation = true; location = null }
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // GPS off, so the gate shows its sheet.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start("""{"id":"doc","type":"document","input":{"side":"front"}}""")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cancelling the sheet ends the run as user_cancelled with 108.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        val result = result()
        assertEquals("user_cancelled" to 108, result.status to result.errorCode)
    }

    @Test
    fun aDeniedPermissionShowsTheSheetAndItsCancelAnswersThePageWithFalse() {
        // A permission step for the camera, not granted here, so the activity has to request it.
        start("""{"id":"camera","type":"permission","input":{"permission":"Camera"}}""")
        waitUntil { shadowOf(screen.get()).lastRequestedPermission != null }
        val request = shadowOf(screen.get()).lastRequestedPermission
        @Suppress("DEPRECATION")
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        // A cancelled sheet gives granted false in the step data rather than an error.
        assertEquals(false, data(result(), "camera").getBoolean("granted"))
    }

    @Test
    fun aBrowserStepReturnsTheRedirectToTheWorkflow() {
        start("""{"id":"idp","type":"browser","input":{"url":"https://idp.example/login"}}""")
        // The step starts the browser activity for a result, and Robolectric only records the
        // start.
        waitUntil { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        val forResult = shadowOf(screen.get()).nextStartedActivityForResult
        // Builds the browser activity from the recorded intent.
        val browser = Robolectric.buildActivity(HKBrowserActivity::class.java, forResult.intent).setup()
        // The browser activity opens the step's URL in an outside view intent.
        assertEquals(Uri.parse("https://idp.example/login"), shadowOf(browser.get()).nextStartedActivity.data)
        // The browser's redirect to the app comes in through HKRedirectionActivity.
        val redirect = Robolectric.buildActivity(HKRedirectionActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("hyperkyc://redirect?code=42"))).setup()
        // The intent the redirection activity forwards is delivered to the browser activity as a
        // new intent.
        browser.newIntent(shadowOf(redirect.get()).nextStartedActivity)
        // The browser's result is returned to the web-core screen as the answer to its original
        // request.
        shadowOf(screen.get()).receiveResult(forResult.intent, shadowOf(browser.get()).resultCode, shadowOf(browser.get()).resultIntent)
        // The redirect URI is the step's result.
        assertEquals("hyperkyc://redirect?code=42", data(result(), "idp").getString("result"))
    }
}
