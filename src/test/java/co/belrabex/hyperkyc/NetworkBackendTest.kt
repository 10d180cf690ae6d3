/*
 * Runs the SDK's config, consent, media upload, analytics and session-check calls against a
 * BackendStandIn on a local port, using objects from the SDK's Koin graph. `setUp` starts the
 * server and sets the app context. It also stores a HyperKycConfig on the FeatureConfig single
 * that requests read for app and transaction ids, and `tearDown` stops the server after each test.
 * Repositories and API factories are built on Koin's root scope with no parameters. The
 * FeatureConfig single and the analytics common properties are shared across the process, so tests
 * set the fields they rely on themselves.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.network.models.ApiOutcome
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperkyc.data.network.models.SecurePolicy
import co.belrabex.hyperkyc.data.network.models.SignatureFiles
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: config, consent, encrypted upload and analytics batch against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkBackendTest {
    /**
     * Started fresh in each `setUp` and stopped in `tearDown`. Some tests read what it received,
     * such as consents and analytics events.
     */
    private lateinit var backend: BackendStandIn
    /**
     * The FeatureConfig single from Koin. Setting its fields here changes what every SDK request
     * in the process sends.
     */
    private lateinit var session: FeatureConfig

    @Before
    fun setUp() {
        // One port for the whole test JVM: Koin's singles keep the base URL they were built with.
        val port = System.getProperty("hyperkyc.baseUrl")?.let { Regex(":(\\d+)/?$").find(it)!!.groupValues[1].toInt() }
            ?: 18089.also { System.setProperty("hyperkyc.baseUrl", "http://127.0.0.1:18089/") }
        // Starts the server on the port the Koin singles already point at, so SDK calls reach it.
        backend = BackendStandIn().start(port)
        AppContext.appCtx = RuntimeEnvironment.getApplication()
        session = KoinInstance.koin.get()
        session.hyperKycConfig = HyperKycConfig("example-app", "app-key", "example-workflow", "txn-net-1")
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The root scope is only reachable through Koin's internal API, hence the opt-in. It is read
     * anew on each access.
     */
    @OptIn(KoinInternalApi::class)
    private val scope get() = KoinInstance.koin.scopeRegistry.rootScope

    /**
     * Each call builds a new repository with its own empty UIConfigHolder, so no cached UI config
     * crosses tests.
     */
    private fun configRepository() = ConfigRepository(ApiServiceFactory(scope, parametersOf()), UIConfigHolder())

    @Test
    fun remoteAppDefaultAndUiConfigAreFetched() = runBlocking {
        val repository = configRepository()
        // The remote config served for `example-app` must have the skip-Play-checks flag on.
        assertTrue(repository.fetchRemoteConfig("example-app", completed = true)!!.shouldSkipPlayChecksForWebCore())
        val analytics = repository.fetchDefaultConfig(completed = false)!!.mobileSdkConfig!!.analyticsConfig!!
        // The analytics batch endpoint in the default config is built from the server's own base
        // URL. This means analytics traffic returns to the same server.
        assertEquals(backend.baseUrl + "analytics/batch", analytics.batchEndpoint)
        assertEquals("#1F5EFF", repository.fetchUiConfig("example-app", "example-workflow")!!.colors!!.primaryButtonBackgroundColor)
    }

    @Test
    fun consentConfigIsFetchedAndDecisionSaved() = runBlocking {
        val repository = ConsentRepository(ConsentApiFactory(scope, parametersOf()))
        // The cast throws ClassCastException if the fetch returns any other ApiOutcome.
        val config = repository.fetchConsentConfig() as ApiOutcome.ConsentConfigSuccess
        assertTrue(config.isEnabled)
        val saved = repository.submitConsent(accepted = true) as ConsentResult.Success
        // The server stores each submitted consent under the returned id, so a missing id fails at
        // `!!`.
        val stored = backend.consents[saved.consentId]!!
        assertEquals("accept", stored.getAsJsonObject("userAction")["actionType"].asString)
        // The submitted scope must match, in order, the scope from the fetched consent config.
        assertEquals(config.config!!.scope, stored.getAsJsonArray("scope").map { it.asString })
        assertNotNull(saved.consentToken)
    }

    @Test
    fun encryptedLivenessUploadIsDecryptedByServerAndReply() = runBlocking {
        // Takes the session token the server expects, so the upload is accepted.
        session.sessionToken = backend.sessionToken
        val selfie = File(RuntimeEnvironment.getApplication().cacheDir, "net_selfie.jpg").also { writeSelfie(it) }
        val api = HyperKycApiProvider(scope, parametersOf())
        // Encryption is on and signature checks are off. The image path is also given as a
        // signature file for the `image` part.
        val response = api.uploadMedia(
            url = backend.baseUrl + "v1/liveness",
            headers = mapOf(),
            image = MultipartBody.Part.createFormData("image", selfie.name, selfie.asRequestBody("image/jpeg".toMediaType())),
            iris = null,
            frames = null,
            formFields = mapOf("face-coordinates" to """{"x1":100,"y1":80,"x2":220,"y2":240}""".toRequestBody()),
            policy = SecurePolicy(shouldEncrypt = true, validateSignature = false),
            requestConfig = RequestConfig(timeoutSeconds = 30L, retryOnFailure = true),
            signatureFiles = SignatureFiles(mapOf("image" to selfie.path)),
        )
        // Reads the body that was actually sent, not the one built above, so it shows the
        // encrypted form.
        val sent = response.raw().request.body as MultipartBody
        // Pins both the order and the full set of multipart names. The `face-coordinates` form
        // field therefore does not travel as a part of its own.
        assertEquals(listOf("image", "payload", "imprint", "trace"), sent.parts.map { it.headers!!["Content-Disposition"]!!.substringAfter("name=\"").substringBefore("\"") })
        // The reply must carry the session's transaction id, and the width the server measured in
        // the image.
        val reply = JsonParser.parseString(response.toApiResponse().responseBody).asJsonObject
        assertEquals("txn-net-1", reply.getAsJsonObject("metadata")["transactionId"].asString)
        val result = reply.getAsJsonObject("result")
        // 320 is the width `writeSelfie` draws, so the server must have received a readable image.
        assertEquals(320, result.getAsJsonObject("details")["width"].asInt)
        assertEquals("pass", result.getAsJsonObject("summary")["action"].asString)
    }

    @Test
    fun analyticsBatchGoesToTheDefaultConfigEndpoint() = runBlocking {
        // The analytics client takes its batch endpoint from the default config held in the
        // session.
        session.defaultRemoteConfig = configRepository().fetchDefaultConfig(completed = true)!!
        // Common properties are per launch; start from this test's own.
        HyperKycAnalytics.commonProperties = mutableMapOf("hvHkSdkVersion" to "3.4.0")
        repeat(10) { HyperKycAnalytics.trackEvent("NET batch event", mutableMapOf("index" to it)) }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds and does not fail by itself. If the event never arrived,
        // `first` throws NoSuchElementException.
        while (backend.analyticsEvents.size < 10 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val event = backend.analyticsEvents.map { it.getAsJsonObject("properties") }
            .first { it.getAsJsonObject("event")["name"].asString == "NET batch event" }
        // `appId` in `common` comes from the session's HyperKycConfig, and `hvHkSdkVersion` from
        // the map set above.
        assertEquals("example-app", event.getAsJsonObject("common")["appId"].asString)
        assertEquals("3.4.0", event.getAsJsonObject("common")["hvHkSdkVersion"].asString)
        assertEquals("track_events", event["hvEventName"].asString)
    }

    @Test
    fun totalAttemptsCountsEveryRecordedAttempt() = runBlocking {
        val store = CounterStore()
        // Ties the store to `txn-net-1`. The same id is passed to `clearIfTransactionMatches` at
        // the end.
        store.markFaceNotPresent("txn-net-1")
        store.recordAttempt("v1/doc/upload", "doc_front")
        store.recordAttempt("v1/face/liveness", null)
        // Counts are sent as strings. With one `doc_front` attempt and two attempts in all
        // recorded, the expected values are one higher than each: "2" and "3".
        val sent = store.withAttemptCounts(emptyMap(), "v1/doc/upload", "doc_front")
        assertEquals("2", sent["attempts"])
        assertEquals("3", sent["totalAttempts"])
        // Clears the store for the matching transaction so other tests do not inherit these
        // counts.
        store.clearIfTransactionMatches("txn-net-1")
    }

    @Test
    fun unreachableCheckSessionLetsTheUploadGoAhead() = runBlocking {
        // The server is stopped before the call, so the check cannot connect at all.
        backend.stop()
        // A null result from an unreachable server is what the test name calls letting the upload
        // go ahead.
        assertNull(KoinInstance.koin.get<CprRepository>().checkCpr(mapOf("transactionId" to "txn-net-1", "appId" to "example-app", "appKey" to "app-key")))
    }

    /** A grey gradient with a skin-toned face region, as a JPEG. */
    private fun writeSelfie(file: File) {
        // The face rectangle drawn here, x 100..220 and y 80..240, matches the `face-coordinates`
        // sent with the upload.
        val img = BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 320) for (x in 0 until 320) {
            val inFace = x in 100..220 && y in 80..240
            // Outside the face, grey runs from 60 + (0+0)/4 = 60 at the top-left to 60 + 638/4 =
            // 219 at the bottom-right. The same value is packed into red, green and blue.
            img.setRGB(x, y, if (inFace) 0xE0AC8C else (60 + (x + y) / 4).let { (it shl 16) or (it shl 8) or it })
        }
        // Writes a JPEG through javax.imageio on the test JVM, not through Android's Bitmap.
        ImageIO.write(img, "jpg", file)
    }
}
