package co.belrabex.hyperkyc

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.ui.barcode.BarcodeFragment
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 7: the barcode step from its fragment, fed pictures by the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeModuleTest {
    class Host : FragmentActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.Theme_HyperKyc)
            super.onCreate(savedInstanceState)
        }
    }

    private val scope = MainScope()
    private val responses = mutableListOf<BarcodeNativeResponse>()
    private lateinit var fragment: BarcodeFragment

    @After
    fun tearDown() {
        scope.cancel()
        System.clearProperty("hk.camera.images")
    }

    /** A picture file: the QR code of [text], or a blank page when null. */
    private fun picture(text: String?): String {
        val size = 400
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        for (y in 0 until size) for (x in 0 until size) {
            image.setRGB(x, y, if (matrix?.get(x, y) == true) 0x000000 else 0xFFFFFF)
        }
        return File.createTempFile("hk-barcode", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }.path
    }

    private fun start(qrText: String?, grant: Boolean = true, instructions: Boolean = true, skipDelay: Long = 5000L, mlKit: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        AppContext.appCtx = app
        if (mlKit) MlKitContext.initializeIfNeeded(app)
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig = HyperKycConfig("app", "key", "workflow", "txn")
        System.setProperty("hk.camera.images", picture(qrText))
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val capture = WorkflowUIState.BarcodeCapture(
            BarcodeConfig(showInstructions = instructions, skipButtonDelay = skipDelay, showCloseIcon = true, showModuleBackButton = true),
            null,
        )
        fragment = BarcodeFragment().apply { arguments = bundleOf("barcodeCapture" to capture) }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.viewModel.eventFlow.onEach { responses += it }.launchIn(scope)
        idle(600)
    }

    /** Lets [millis] of main-looper time pass, giving the camera and decoder threads real time too. */
    private fun idle(millis: Long) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            left -= 50
        }
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(200) { if (condition()) return true; idle(50) }
        return condition()
    }

    private fun state() = fragment.viewModel.moduleState.value

    private fun click(id: Int) = fragment.requireView().findViewById<View>(id)!!.performClick()

    @Test
    fun instructionsThenScanReturnsTheCodeText() {
        start("HK-QR-42")
        assertTrue(state() is BarcodeModuleState.Instructions)
        assertEquals("Scan QR Code", fragment.requireView().findViewById<android.widget.TextView>(R.id.tvTitle)!!.text.toString())
        click(R.id.btnProceed)
        assertTrue(waitFor { responses.isNotEmpty() })
        assertEquals("""{"status":"success","qr":"HK-QR-42"}""", responses.single().result)
    }

    @Test
    fun skipIsOfferedAfterItsDelay() {
        start(null, instructions = false, skipDelay = 8000L)
        val skip = fragment.requireView().findViewById<Button>(R.id.btnSkip)!!
        assertFalse(skip.isEnabled)
        assertTrue(waitFor { skip.isEnabled && skip.alpha == 1f })
        skip.performClick()
        assertTrue(waitFor { responses.isNotEmpty() })
        assertEquals("""{"status":"skipped","qr":""}""", responses.single().result)
    }

    @Test
    fun deniedPermissionEndsWith106() {
        start("unused", grant = false, instructions = false)
        val shadow = shadowOf(fragment.requireActivity())
        val request = shadow.lastRequestedPermission
        fragment.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(100)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        idle(100)
        assertEquals(BarcodeModuleState.Failed(BarcodeError.PermissionDenied), state())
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
        click(R.id.ivBack)
        assertTrue(waitFor { state() == BarcodeModuleState.Failed(BarcodeError.UserCancelled) })
    }

    @Test
    fun closeEndsWith128() {
        start(null, instructions = false)
        assertTrue(waitFor { state() is BarcodeModuleState.Scanning })
        click(R.id.ivClose)
        assertTrue(waitFor { state() == BarcodeModuleState.Failed(BarcodeError.SdkClosed) })
    }

    /** ML Kit left uninitialised (its own sandbox, so no other test initialised it): the detector probe fails. */
    @Test
    @Config(instrumentedPackages = ["com.google.mlkit.common.sdkinternal"])
    fun unavailableDetectorEndsWith129() {
        start("HK-QR-42", instructions = false, mlKit = false)
        assertTrue(waitFor { responses.isNotEmpty() })
        assertEquals(129, responses.single().errorCode)
    }
}
