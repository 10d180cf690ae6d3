/*
 * Runs the NFC step of a one-step workflow in HKWebCoreActivity, with NfcChipShadow routing
 * IsoDep.transceive to whichever NfcChip is on the reader. openReader passes the instruction
 * screen, first setting whether the shadow adapter reports NFC as on. NfcChip.tap then hands the
 * reader-mode callback a mock ISO-DEP tag whose commands that chip answers. Each outcome is read
 * from the finished activity's result intent, or from the status rows in llStates while the reader
 * stays open. tearDown clears the workflow and the chip on the reader so neither carries over into
 * the next test.
 */
package co.belrabex.hyperkyc.ui.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.HyperKyc
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.stubdevice.NfcChip
import co.belrabex.hyperkyc.stubdevice.NfcChipShadow
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNfcAdapter

/** Job 8: the NFC step as the web-core screen runs it for the page, with a chip held to the reader. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebCorePage::class, NfcChipShadow::class])
class NfcReaderTest {

    /**
     * The AID the step asks the card for; a chip must hold data under this key (hex,
     * case-insensitive) for its SELECT to succeed.
     */
    private val aid = "A0000002471001"
    private lateinit var screen: ActivityController<HKWebCoreActivity>
    /**
     * A getter, so every use resolves the adapter for the current activity.
     */
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(screen.get()))

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.appCtx = app
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig = HyperKycConfig("example-app", "app-key", "example-workflow", "txn-nfc")
        // The hardware flag and the package feature are both set, so the device reports NFC
        // support.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Set before the activity is built, since the workflow is read at launch.
        WebCorePage.workflow = """{"steps":[{"id":"nfc","type":"nfc","input":{"aid":"$aid"}}]}"""
        screen = Robolectric.buildActivity(HKWebCoreActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        WebCorePage.workflow = null
        NfcChip.onReader = null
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

    /**
     * The fragment shown in flContent, which holds the current step's screen.
     */
    private fun shown() = screen.get().supportFragmentManager.findFragmentById(R.id.flContent)

    /** The instructions, then on to the reader. */
    private fun openReader(nfcOn: Boolean) {
        waitUntil { shown() is NFCReaderInstructionFragment }
        // Set before Proceed, so the reader screen sees this NFC state when it opens.
        adapter.setEnabled(nfcOn)
        screen.get().findViewById<Button>(R.id.btnProceed)!!.performClick()
        // Waits for the reader fragment to be resumed, so it is open before any tap.
        waitUntil { shown() is WebCoreNFCReaderFragment && shown()!!.isResumed }
    }

    private fun result(): HyperKycResult {
        waitUntil { screen.get().isFinishing }
        return HyperKyc.readResult(shadowOf(screen.get()).resultIntent)!!
    }

    /**
     * Rows of the status list; the tests use row 0 for the tap and row 1 for the read.
     */
    private fun row(index: Int) = screen.get().findViewById<ViewGroup>(R.id.llStates)!!.getChildAt(index)

    /**
     * Uppercase hex, two digits per byte; a negative byte such as -1 comes out as FF.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    @Test
    fun theChipsDataReachesTheWorkflow() {
        openReader(nfcOn = true)
        // 300 bytes: read in two READ BINARY commands.
        val data = ByteArray(300) { (it * 7).toByte() }
        // The chip answers the first READ BINARY (Le 00, i.e. 256) with bytes 0 to 255 and 9000,
        // and the one at offset 256 with the last 44 bytes and 6282.
        NfcChip(mapOf(aid to data)).tap(adapter)
        val nfc = JSONObject(result().data["nfc"] as Map<*, *>)
        // Status and hex data are compared as one pair.
        assertEquals("success" to hex(data), nfc.getString("status") to nfc.getString("data"))
    }

    @Test
    fun aFailedReadMarksTheTapRowAndTheNextTapReads() {
        openReader(nfcOn = true)
        // A card without the application: its SELECT fails.
        NfcChip(mapOf("A0000000031010" to byteArrayOf(1, 2, 3))).tap(adapter)
        // Lets the failure reach the status rows.
        shadowOf(Looper.getMainLooper()).idle()
        // A failed read leaves the step open for another tap.
        assertFalse(screen.get().isFinishing)
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.status_image)!!.visibility)
        assertEquals(screen.get().getString(R.string.hk_nfc_tap_chip_card_failure),
            row(0).findViewById<TextView>(R.id.status_text)!!.text.toString())
        // The read row, under way when the read failed, is disabled again.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.status_progress)!!.visibility)
        // Half alpha is how the read row shows it is disabled.
        assertEquals(0.5f, row(1).findViewById<View>(R.id.status_text)!!.alpha)
        // The new chip replaces the failed one on the reader; its two bytes read back as 1234.
        NfcChip(mapOf(aid to byteArrayOf(0x12, 0x34))).tap(adapter)
        assertEquals("1234", JSONObject(result().data["nfc"] as Map<*, *>).getString("data"))
    }

    @Test
    fun nfcLeftOffEndsTheStepWith106() {
        // With NFC reported off, opening the reader brings up a sheet.
        openReader(nfcOn = false)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cancelling the sheet ends the step.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        val result = result()
        // Status, code and the NFC message are compared as one list.
        assertEquals(listOf("error", 106, screen.get().getString(R.string.hk_error_nfc_permission_denied)),
            listOf(result.status, result.errorCode, result.errorMessage))
    }

    @Test
    fun backOnTheReaderReturnsToTheInstructions() {
        openReader(nfcOn = true)
        screen.get().onBackPressedDispatcher.onBackPressed()
        waitUntil { shown() is NFCReaderInstructionFragment }
        // The instruction screen is reopened with the same reader state as its arguments, the AID
        // included.
        @Suppress("DEPRECATION")
        assertEquals(WorkflowUIState.NFCReader(aid = aid),
            shown()!!.requireArguments().getParcelable<WorkflowUIState.NFCReader>("nfcReaderUIState"))
        // Leaving the reader also turns the adapter's reader mode off.
        assertFalse(adapter.isInReaderMode)
    }
}
