/*
 * Runs the face step end to end under Robolectric. Each test puts a one-step workflow on
 * WebCorePage, feeds the camera a generated PNG through the hk.camera.images property, and builds
 * HKWebCoreActivity. It then steers the FaceFragment's view model through consent, instructions,
 * capture, review and upload. setUp points the SDK's base URL at a freshly started BackendStandIn
 * and reloads the consent client in Koin so uploads and consent calls reach it, and tearDown
 * restores the earlier URL. Waits poll by advancing the main looper in small steps until a screen
 * state, a view or the activity's finishing is seen, and the outcome comes from the result intent
 * via HyperKyc.readResult.
 */
package co.belrabex.hyperkyc.ui.face

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.ConsentApiFactory
import co.belrabex.hyperkyc.ConsentApiFactoryLambda
import co.belrabex.hyperkyc.data.network.api.ConsentApi
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.HyperKyc
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import co.belrabex.hyperkyc.ui.face.models.FaceCaptureUIState
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.koin.dsl.module

/** Job 5: the selfie step of a workflow run by the page, the camera fed by a picture file. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WebCorePage::class])
class FaceCaptureTest {
    /**
     * Started fresh in each setUp and stopped in tearDown; its consents map is what the consent
     * test checks against.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var run: ActivityController<HKWebCoreActivity>
    /** The base URL other test classes run with: the SDK's Koin singles there keep the one they were built with. */
    private val baseUrl: String? = System.getProperty("hyperkyc.baseUrl")

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
        // Set after the backend starts so code built during this test reads its address; the
        // earlier value was kept in baseUrl when the test instance was made, for tearDown to
        // restore.
        System.setProperty("hyperkyc.baseUrl", backend.baseUrl)
        AppContext.appCtx = RuntimeEnvironment.getApplication()
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // The session config the activity reads at launch; its transaction id is txn-face-1.
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig =
            HyperKycConfig("example-app", "app-key", "example-workflow", "txn-face-1")
        // The consent client is a Koin single built with the base URL of its time: rebuild it for this backend.
        KoinInstance.koin.loadModules(listOf(module {
            single<ConsentApi>(definition = ConsentApiFactory)
            single(definition = ConsentApiFactoryLambda)
        }))
        // Granted by default so the camera opens without a prompt;
        // deniedCameraPermissionEndsWith106 revokes it before calling start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        backend.stop()
        // Cleared so a later test cannot pick up this test's picture path.
        System.clearProperty("hk.camera.images")
        baseUrl?.let { System.setProperty("hyperkyc.baseUrl", it) } ?: System.clearProperty("hyperkyc.baseUrl")
    }

    /** A light picture, with a dark oval "face" where the capture screen's circle is when [face]. */
    private fun picture(face: Boolean): String {
        // A 480x640 portrait frame; the oval spans x 160 to 320 and y 250 to 460, so it is centred
        // on (240, 355).
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(235, 235, 235))
        // A dark brown oval on the light grey background gives the detector a strong contrast to
        // find.
        if (face) canvas.drawOval(160f, 250f, 320f, 460f, Paint().apply { color = Color.rgb(90, 60, 50) })
        // PNG is lossless, so the pixels read back match the drawn ones; the absolute path is what
        // hk.camera.images expects.
        return File.createTempFile("selfie", ".png")
            .apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.absolutePath
    }

    /** Starts a workflow of one selfie step, as the page asks for it. */
    private fun start(face: Boolean, faceConfig: String, url: String = backend.baseUrl + "v1/liveness") {
        // Must be set before the activity is built, since the camera reads this file.
        System.setProperty("hk.camera.images", picture(face))
        // faceConfig is spliced in unquoted, so callers pass a JSON object literal; url defaults
        // to the backend's liveness path and can be swapped for an unreachable one.
        WebCorePage.workflow = """{"steps":[{"id":"selfie","type":"face","input":{"url":"$url","tag":"selfie",
            "faceConfig":$faceConfig}}]}"""
        // setup() drives create, start and resume, so the workflow starts before this returns.
        run = Robolectric.buildActivity(HKWebCoreActivity::class.java).setup()
    }

    /**
     * Polls the condition until it holds or timeoutMs (30 s by default) passes.
     */
    private fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout this throws IllegalStateException naming the current module state, which
            // shows where the run stalled.
            check(System.currentTimeMillis() < end) { "timed out in " + fragment()?.faceViewModel?.value?.navigator?.value?.state?.value }
            // Moves the main looper clock on by 40 ms, so delayed tasks such as a 300 ms
            // auto-capture or detector timeout fall due within a few rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            // The short sleep lets background threads such as the upload and image analysis make
            // progress between rounds.
            Thread.sleep(5)
        }
    }

    /**
     * Null until a FaceFragment has been added; the first one found is taken.
     */
    private fun fragment() = run.get().supportFragmentManager.fragments.filterIsInstance<FaceFragment>().firstOrNull()

    /**
     * Throws if no FaceFragment is shown, so it is only used after a wait has seen one.
     */
    private val vm get() = fragment()!!.faceViewModel.value

    /**
     * Null-safe all the way down, so it can be polled before the fragment or its navigator exists.
     */
    private fun state() = fragment()?.faceViewModel?.value?.navigator?.value?.state?.value

    private fun view(id: Int): View? = fragment()?.view?.findViewById(id)

    private fun click(id: Int) {
        // Runs the click's posted work at once.
        view(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The host's result once the workflow has ended. */
    private fun result(): HyperKycResult {
        // Waits for finishing, then reads the result intent the activity set.
        waitFor { run.get().isFinishing }
        return HyperKyc.readResult(shadowOf(run.get()).resultIntent)!!
    }

    /**
     * Compares status and code as one list, so a mismatch reports both values; the default
     * result() waits for the activity to finish.
     */
    private fun assertError(code: Int, result: HyperKycResult = result(), status: String = "error") =
        assertEquals(listOf(status, code), listOf(result.status, result.errorCode))

    @Test
    fun autoCaptureEndsWithTheServersVerdict() {
        // With a face drawn, auto capture on and no instruction page, no tap is needed and the run
        // goes on through upload to the end.
        start(true, """{"shouldShowInstructionPage":false,"shouldAutoCapture":true,"autoCaptureDuration":300}""")
        val result = result()
        assertEquals("auto_approved", result.status)
        // Step data is keyed by the step id "selfie" and comes back as a Map, wrapped here for
        // nested reads.
        val selfie = JSONObject(result.data["selfie"] as Map<*, *>)
        // responseBody is the backend's answer as a JSON string; the verdict sits at
        // result.summary.action.
        assertEquals("pass", JSONObject(selfie.getString("responseBody")).getJSONObject("result").getJSONObject("summary").getString("action"))
        // The captured image is still on disk after the activity has finished.
        assertTrue(File(selfie.getString("imageUri")).exists())
    }

    @Test
    fun consentAcceptedGoesOnWithTheConsentIds() {
        start(true, """{"showConsent":true}""")
        // The content layout turns visible once the consent screen has loaded.
        waitFor { view(R.id.contentLayout)?.visibility == View.VISIBLE }
        // Ticks the consent box before Accept is clicked.
        click(R.id.cbConsent)
        click(R.id.btnAccept)
        // The instructions are reached only once the consent has been accepted.
        waitFor { state() is FaceModuleState.Instructions }
        // The consentId put into the liveness parameters must be one the backend recorded.
        assertTrue(backend.consents.containsKey(vm.captureState.livenessParams["consentId"]))
    }

    @Test
    fun consentDeclinedEndsAsUserCancelled() {
        start(true, """{"showConsent":true}""")
        waitFor { view(R.id.contentLayout)?.visibility == View.VISIBLE }
        click(R.id.btnDecline)
        assertError(103, status = "user_cancelled")
    }

    @Test
    fun deniedCameraPermissionEndsWith106() {
        // Overrides the grant made in setUp, so the activity has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        start(true, """{}""")
        waitFor { shadowOf(run.get()).lastRequestedPermission != null }
        val request = shadowOf(run.get()).lastRequestedPermission
        // Robolectric records the request but never answers it, so a denial is delivered for the
        // same request code and permissions.
        run.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is the sheet shown after the denial; its cancel ends the step.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel)!!.performClick()
        val result = result()
        assertError(106, result)
        assertEquals("Camera permission denied", result.errorMessage)
    }

    @Test
    fun noFaceFallsBackToManualCaptureAfterTheDetectorTimeout() {
        // No face is drawn, so after the 300 ms detector timeout detection is switched off and
        // manual capture is offered; the review screen holds the capture for inspection.
        start(false, """{"shouldShowInstructionPage":false,"faceDetectorTimeout":300,"showReviewScreen":true}""")
        waitFor { (vm.uiState.value as? FaceCaptureUIState.Detecting)?.detectionState == FaceDetectState.FaceDisabled }
        waitFor { view(R.id.ivCaptureButton)!!.isEnabled }
        // The capture button is pressed with a touch-down event at (1, 1), not with performClick.
        view(R.id.ivCaptureButton)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        waitFor { state() is FaceModuleState.Review }
        // The capture records that no face was present.
        assertFalse(vm.latestFaceData!!.isFacePresent)
    }

    @Test
    fun captureTimeoutEndsWith115() {
        // Without a face nothing is captured, so the 300 ms capture timeout brings up an alert.
        start(false, """{"shouldShowInstructionPage":false,"captureTimeout":300}""")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Its positive button ends the step with error 115.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertError(115)
    }

    @Test
    fun reviewThenRetakeReturnsToTheCamera() {
        // Auto capture with the review screen on stops at review instead of uploading.
        start(true, """{"shouldShowInstructionPage":false,"shouldAutoCapture":true,"autoCaptureDuration":300,"showReviewScreen":true}""")
        waitFor { state() is FaceModuleState.Review }
        // The secondary button on the review screen is the retake.
        click(R.id.btnSecondary)
        // Waits for both the Capture state and a rebuilt camera controller, so the camera is
        // really back.
        waitFor { state() == FaceModuleState.Capture && vm.cameraController != null }
        // Only the first capture is counted, since no second one has been taken yet.
        assertEquals(1, vm.captureCount)
    }

    @Test
    fun failedUploadEndsWithItsErrorCode() {
        // Nothing listens on port 1: the upload fails before any answer (not a KycException, so 111).
        start(true, """{"shouldShowInstructionPage":false,"shouldAutoCapture":true,"autoCaptureDuration":300}""", url = "http://127.0.0.1:1/v1/liveness")
        assertError(111)
    }

    @Test
    fun twoQuickScreenChangesLeaveOnlyTheCurrentScreen() {
        // An empty faceConfig keeps the instruction page, so the run opens on it.
        start(true, """{}""")
        waitFor { state() is FaceModuleState.Instructions }
        click(R.id.btnProceed)
        waitFor { state() == FaceModuleState.Capture }
        // Back on the camera, then Proceed on the instructions at once, while the camera screen still fades out.
        run.get().onBackPressedDispatcher.onBackPressed()
        // Clicked without idling, so the camera screen's exit transition is still running.
        view(R.id.btnProceed)!!.performClick()
        // 500 ms lets both screen changes run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val container = view(R.id.container) as ViewGroup
        // Exactly one child means the outgoing camera screen was removed and no extra copy
        // remains.
        assertEquals(1, container.childCount)
        // That one child is the camera screen, which holds the capture button.
        assertTrue(container.getChildAt(0).findViewById<View>(R.id.ivCaptureButton) != null)
    }

    @Test
    fun backOnTheFirstScreenEndsAsUserCancelled() {
        start(true, """{}""")
        waitFor { state() is FaceModuleState.Instructions }
        // Back on the instructions, the first screen, ends the whole run.
        run.get().onBackPressedDispatcher.onBackPressed()
        assertError(103, status = "user_cancelled")
    }
}
