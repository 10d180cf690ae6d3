/*
 * Runs the barcode step end to end in Robolectric through HKWebCoreActivity, and each test follows
 * the same order. start writes the launch config, a QR picture path in the "hk.camera.images"
 * property, the camera permission and a one-step workflow into WebCorePage.workflow, then builds
 * the activity. The test clicks the fragment's views and reads the outcome from the finishing
 * activity's result intent. idle and waitFor pace the main looper alongside the real camera and
 * decoder threads. tearDown clears the static workflow and the property, which are shared across
 * tests.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.ui.barcode.BarcodeFragment
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Job 7: a workflow's barcode step, run by the page stand-in, fed pictures by the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WebCorePage::class])
class BarcodeModuleTest {
    /**
     * Assigned only by start, and every helper reads it, so start must run before any of them.
     */
    private lateinit var screen: ActivityController<HKWebCoreActivity>

    @After
    fun tearDown() {
        // Static state outlives the test, so without this reset one test's workflow would still be
        // set for the next test.
        WebCorePage.workflow = null
        System.clearProperty("hk.camera.images")
    }

    /** A picture file: the QR code of [text], or a blank page when null. */
    private fun picture(text: String?): String {
        val size = 400
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        // A null text gives a null matrix, so every pixel below turns white; otherwise a true cell
        // in the 400×400 BitMatrix is painted black.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        for (y in 0 until size) for (x in 0 until size) {
            image.setRGB(x, y, if (matrix?.get(x, y) == true) 0x000000 else 0xFFFFFF)
        }
        // The PNG file remains until the JVM exits; only its path is returned, and start passes it
        // on through the system property.
        return File.createTempFile("hk-barcode", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }.path
    }

    /**
     * texts is placed raw inside the workflow JSON, so it must itself be a JSON object such as
     * "{}".
     */
    private fun start(qrText: String?, grant: Boolean = true, instructions: Boolean = true, skipDelay: Long = 5000L, mlKit: Boolean = true, texts: String = "{}") {
        val app = RuntimeEnvironment.getApplication()
        AppContext.appCtx = app
        if (mlKit) MlKitContext.initializeIfNeeded(app)
        // Written before the activity is built at the end of this method.
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig = HyperKycConfig("example-app", "app-key", "example-workflow", "txn-barcode")
        System.setProperty("hk.camera.images", picture(qrText))
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val qrConfig = """{"showInstructions":$instructions,"skipButtonDelay":$skipDelay,"showCloseIcon":true,"showModuleBackButton":true}"""
        // qrConfig and texts are spliced in unescaped, so a malformed texts string makes the whole
        // workflow invalid JSON.
        WebCorePage.workflow = """{"steps":[{"id":"barcode","type":"barcode","input":{"qrConfig":$qrConfig,"textConfigs":$texts}}]}"""
        screen = Robolectric.buildActivity(HKWebCoreActivity::class.java).setup()
        // The step may also end before its screen is seen (a failed detector check ends it at once).
        assertTrue(waitFor { fragment()?.view != null || screen.get().isFinishing })
        idle(600)
    }

    /** Lets [millis] of main-looper time pass, giving the camera and decoder threads real time too. */
    private fun idle(millis: Long) {
        // Each round moves the looper 50 ms but sleeps only 20 ms of real time, so idle(600) takes
        // 12 rounds and about 240 ms of wall time.
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            left -= 50
        }
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        // The condition is checked up to 300 times with idle(50) between checks, which gives at
        // most 15 s of looper time (about 6 s of real time), and then it is checked once more.
        repeat(300) { if (condition()) return true; idle(50) }
        return condition()
    }

    /**
     * The safe cast yields null while flContent is empty or holds another screen, so waitFor can
     * poll this before the barcode screen appears.
     */
    private fun fragment() = screen.get().supportFragmentManager.findFragmentById(R.id.flContent) as? BarcodeFragment

    /**
     * Uses !!, so call it only once the barcode fragment is shown.
     */
    private fun state() = fragment()!!.viewModel.moduleState.value

    private fun click(id: Int) = fragment()!!.requireView().findViewById<View>(id)!!.performClick()

    private fun result(): HyperKycResult {
        assertTrue(waitFor { screen.get().isFinishing })
        // The !! fails the test if the finished activity set no readable result.
        return HyperKyc.readResult(shadowOf(screen.get()).resultIntent)!!
    }

    /**
     * The barcode result is a JSON string nested inside the data map, so it is parsed twice to
     * reach "status" and "qr".
     */
    private fun qr(result: HyperKycResult) = JSONObject(JSONObject(result.data["barcode"] as Map<*, *>).getString("result"))

    @Test
    fun instructionsThenScanReturnsTheCodeText() {
        start("HK-QR-42", texts = """{"qrInstructions_title":"Scan the ticket"}""")
        assertTrue(state() is BarcodeModuleState.Instructions)
        assertEquals("Scan the ticket", fragment()!!.requireView().findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        click(R.id.btnProceed)
        val result = result()
        assertEquals("auto_approved", result.status)
        assertEquals("success" to "HK-QR-42", qr(result).let { it.getString("status") to it.getString("qr") })
    }

    @Test
    fun skipIsOfferedAfterItsDelay() {
        start(null, instructions = false, skipDelay = 8000L)
        val skip = fragment()!!.requireView().findViewById<Button>(R.id.btnSkip)!!
        assertFalse(skip.isEnabled)
        // With an 8000 ms skip delay, waitFor's 15 s of looper time leaves enough margin for the
        // button to become enabled and fully opaque.
        assertTrue(waitFor { skip.isEnabled && skip.alpha == 1f })
        skip.performClick()
        assertEquals("skipped" to "", qr(result()).let { it.getString("status") to it.getString("qr") })
    }

    @Test
    fun deniedPermissionEndsWith106() {
        start("unused", grant = false, instructions = false)
        val request = shadowOf(screen.get()).lastRequestedPermission
        // Robolectric does not answer permission requests on its own, so the denial is fed back by
        // hand; the sheet's Cancel then ends the step with 106.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        val result = result()
        assertEquals("error" to 106, result.status to result.errorCode)
    }

    @Test
    fun backFromScanningReturnsToInstructionsThenCancels() {
        start(null)
        click(R.id.btnProceed)
        assertTrue(waitFor { state() is BarcodeModuleState.Scanning })
        idle(600)
        click(R.id.ivBack)
        assertTrue(waitFor { state() is BarcodeModuleState.Instructions })
        idle(600)
        // The first back press returned to the instructions, and this second one leaves the step
        // with 103.
        click(R.id.ivBack)
        val result = result()
        assertEquals("user_cancelled" to 103, result.status to result.errorCode)
    }

    @Test
    fun closeEndsWith128() {
        start(null, instructions = false)
        assertTrue(waitFor { state() is BarcodeModuleState.Scanning })
        click(R.id.ivClose)
        val result = result()
        assertEquals("error" to 128, result.status to result.errorCode)
    }

    /** ML Kit left uninitialised (its own sandbox, so no other test initialised it): the detector probe fails. */
    @Test
    @Config(instrumentedPackages = ["com.google.mlkit.common.sdkinternal"])
    fun unavailableDetectorEndsWith129() {
        // With mlKit false, MlKitContext is never initialised, so the detector check fails and the
        // step ends before its screen appears.
        start("HK-QR-42", instructions = false, mlKit = false)
        val result = result()
        assertEquals("error" to 129, result.status to result.errorCode)
    }
}
