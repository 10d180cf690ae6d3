/*
 * Drives the document capture step under Robolectric, with native graphics on a 360x640 dp screen.
 * Camera frames come from the picture file named by the `hk.camera.images` system property, which
 * `cardPicture` draws. Some tests host a DocFragment directly in a FragmentActivity through
 * `launch`. They click its buttons and follow DocModuleState on the view model's navigation state.
 * Others run a one-step workflow through HKWebCoreActivity with the WebCorePage shadow and read
 * the host result the activity sets. Each test gets its own BackendStandIn. `setUp` points
 * `hyperkyc.baseUrl` at it, and `tearDown` stops it and restores the earlier property and clears
 * the camera picture.
 */
package co.belrabex.hyperkyc.ui.doc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.DocConfig
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.HyperKyc
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import org.json.JSONObject
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import co.belrabex.hyperkyc.RetakeReason
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.stubdevice.PdfPageShadow
import co.belrabex.hyperkyc.stubdevice.PdfRendererShadow
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.doc.views.DocCameraOverlay
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class DocCaptureTest {
    /**
     * Started on a port the server picks, and stopped in `tearDown`.
     */
    private lateinit var backend: BackendStandIn
    /** The base URL other test classes run with: the SDK's Koin singles there keep the one they were built with. */
    private val baseUrl: String? = System.getProperty("hyperkyc.baseUrl")

    @Before
    fun setUp() {
        // `start()` takes no port here, and the property is then set to the address the server
        // reports.
        backend = BackendStandIn().start()
        System.setProperty("hyperkyc.baseUrl", backend.baseUrl)
        AppContext.appCtx = RuntimeEnvironment.getApplication()
        // ML Kit calls fail unless its context has been initialized once for the application.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // Document uploads read the app id, key, workflow and transaction id from this session
        // config.
        KoinInstance.koin.get<FeatureConfig>().hyperKycConfig =
            HyperKycConfig("example-app", "app-key", "example-workflow", "txn-doc-1")
    }

    @After
    fun tearDown() {
        backend.stop()
        // Clearing the picture matters because a test without it, such as the code-107 case, must
        // find no camera image.
        System.clearProperty("hk.camera.images")
        // Restores the value saved when the test object was built, or removes the property if
        // there was none.
        baseUrl?.let { System.setProperty("hyperkyc.baseUrl", it) } ?: System.clearProperty("hyperkyc.baseUrl")
    }

    /**
     * The fragment `launch` returned most recently. It is used only in the timeout message.
     */
    private var shown: DocFragment? = null

    /**
     * Each round advances the main looper clock by 50 ms, which runs delayed posts such as timers,
     * then sleeps 5 ms of real time. On timeout the message reports the fragment's state and the
     * last toast.
     */
    private fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out in " + shown?.state() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun launch(config: DocConfig): DocFragment {
        // The SDK theme is set before `setup()`, so the fragment's views inflate with the SDK's
        // styled attributes.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.Theme_HyperKyc) }
            .setup().get()
        // The OCR URL points at this test's server. The doc config decides which screens appear
        // and whether capture is automatic.
        val capture = WorkflowUIState.DocCapture(
            url = backend.baseUrl + "v1/ocr", tag = "doc", side = "front", captureSide = WorkflowUIState.DocCapture.Side.FRONT,
            document = WorkflowUIState.DocCapture.Document("id_card", "ID card", "card"), countryId = "ind", docConfig = config,
        )
        val fragment = DocFragment().apply { arguments = bundleOf("docCapture" to capture) }
        // `commitNow` attaches the fragment before returning, so callers can read its view model
        // and views at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shown = fragment
        return fragment
    }

    /**
     * A 720x1246 picture (twice the 360x623 capture screen): a light card with printed lines on a dark
     * background, placed so that on screen it sits inside the cutout's acceptance area. [shrink] scales
     * the card about the cutout's centre (0.4 gives a card too small to be accepted).
     */
    private fun cardPicture(dark: Boolean = false, shrink: Float = 1f, qr: String? = null): String {
        // Example with `shrink = 1`: the card spans x 112..608 and y 465..685. The four text bars
        // start 40, 80, 120 and 160 px below its top, run from left edge + 20 to the centre - 20,
        // and are 6 px tall.
        val bitmap = Bitmap.createBitmap(720, 1246, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (dark) Color.rgb(8, 8, 8) else Color.rgb(70, 70, 70))
        val cx = 360f; val cy = 575f; val hw = 248f * shrink; val hh = 110f * shrink
        val paint = Paint().apply { color = if (dark) Color.rgb(30, 30, 30) else Color.rgb(225, 225, 225) }
        canvas.drawRect(RectF(cx - hw, cy - hh, cx + hw, cy + hh), paint)
        paint.color = Color.rgb(20, 20, 20)
        for (i in 1..4) canvas.drawRect(cx - hw + 20, cy - hh + 40f * i * shrink, cx - 20, cy - hh + 40f * i * shrink + 6, paint)
        // Each QR module is drawn as a 1x1 px square starting at (410, 485), so a 180-module code
        // covers x 410..590 and y 485..665. That lies inside the full-size card.
        qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 180, 180) }?.let { m ->
            for (x in 0 until m.width) for (y in 0 until m.height) if (m[x, y]) canvas.drawRect(RectF(cx + 50f + x, cy - 90f + y, cx + 51f + x, cy - 89f + y), paint)
        }
        // Written as a lossless PNG to a temp file, and its absolute path is returned.
        return File.createTempFile("card", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.absolutePath
    }

    /**
     * Reads the current screen state straight from the view model the fragment exposes.
     */
    private fun DocFragment.state() = getDocViewModel().navigationState.value

    /** Starts a workflow of one document step, as the page asks for it. */
    private fun startDocumentStep(config: String): ActivityController<HKWebCoreActivity> {
        // Sets a workflow of one `document` step for the WebCorePage shadow. The `docConfig` JSON
        // is spliced in unchanged.
        WebCorePage.workflow = """{"steps":[{"id":"doc","type":"document","input":{"url":"${backend.baseUrl}v1/ocr","tag":"doc",
            "side":"front","captureSide":"FRONT","countryId":"ind","document":{"id":"id_card","name":"ID card","type":"card"},
            "docConfig":$config}}]}"""
        return Robolectric.buildActivity(HKWebCoreActivity::class.java).setup()
    }

    /** The host's result once the workflow has ended. */
    private fun ActivityController<HKWebCoreActivity>.result(): HyperKycResult {
        // Waits up to 30 seconds, because the whole step, including the server call, has to end
        // before the activity finishes.
        waitFor(30_000) { get().isFinishing }
        // Throws at `!!` if the finished activity set no result that `readResult` can parse.
        return HyperKyc.readResult(shadowOf(get()).resultIntent)!!
    }

    @Test
    @Config(shadows = [WebCorePage::class])
    fun autoCaptureOfTheWorkflowsDocumentStepEndsWithTheOcrAnswer() {
        // Auto capture with no instruction page means the card picture is captured and sent with
        // no clicks.
        System.setProperty("hk.camera.images", cardPicture())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val result = startDocumentStep("""{"shouldShowInstructionPage":false,"shouldAutoCapture":true}""").result()
        assertEquals("auto_approved", result.status)
        // The step's output is stored under its id, `doc`.
        val doc = JSONObject(result.data["doc"] as Map<*, *>)
        assertEquals("pass", JSONObject(doc.getString("responseBody")).getJSONObject("result").getJSONObject("summary").getString("action"))
        // The captured frame is saved in the app's files dir as `doc_capture_<digits>.jpg`.
        assertTrue(doc.getString("imageUri").matches(Regex(".*/files/doc_capture_\\d+\\.jpg")))
        assertEquals(1, doc.getInt("attemptsCount"))
    }

    @Test
    @Config(shadows = [WebCorePage::class])
    fun aCameraThatCannotStartEndsTheStepWith107() {
        // Unlike the other camera tests, no `hk.camera.images` picture is set. The step is
        // expected to end with 107.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val result = startDocumentStep("""{"shouldShowInstructionPage":false}""").result()
        assertEquals(listOf("error", 107, "Camera start failed"), listOf(result.status, result.errorCode, result.errorMessage))
    }

    /**
     * The `!!` fails if the current screen has no view with that id.
     */
    private fun DocFragment.click(id: Int) = requireView().findViewById<View>(id)!!.performClick()

    @Test
    fun manualCaptureReviewRetakeThenSubmit() {
        System.setProperty("hk.camera.images", cardPicture())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val fragment = launch(DocConfig(shouldShowReviewScreen = true))
        waitFor { fragment.state() is DocModuleState.Instructions }
        fragment.click(R.id.btnContinue)
        // The first attempt is retaken with the secondary button and the second is submitted.
        // `attemptCount` reads 1 and then 2 on the review screen.
        repeat(2) { attempt ->
            // No auto capture: the shutter is enabled once the camera reports Ready.
            waitFor { fragment.requireView().findViewById<View>(R.id.ivCaptureButton)?.isEnabled == true }
            fragment.click(R.id.ivCaptureButton)
            waitFor { fragment.state() is DocModuleState.Review }
            assertEquals(attempt + 1, fragment.getDocViewModel().attemptCount)
            if (attempt == 0) {
                fragment.click(R.id.btnSecondary)
                waitFor { fragment.state() is DocModuleState.Capture }
            }
        }
        fragment.click(R.id.btnPrimary)
        waitFor { fragment.state() is DocModuleState.Successful }
        // The event flow replays exactly one event. `single` throws if there are none or several.
        assertEquals(2, fragment.getDocViewModel().eventFlow.replayCache.single().attemptsCount)
    }

    @Test
    fun serverRetakeShowsItsMessage() {
        // The dark card leads the server to answer with a retake.
        System.setProperty("hk.camera.images", cardPicture(dark = true))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val fragment = launch(DocConfig(shouldShowInstructionPage = false))
        waitFor { fragment.requireView().findViewById<View>(R.id.ivCaptureButton)?.isEnabled == true }
        fragment.click(R.id.ivCaptureButton)
        waitFor { fragment.state() is DocModuleState.Retake }
        val retake = fragment.state() as DocModuleState.Retake
        assertEquals(RetakeReason.OCR_RETAKE, retake.reason)
        assertEquals(listOf("The image is too dark, please move to a brighter place"), retake.errorMessages)
        // The server's message is shown as-is in the error text view.
        assertEquals(retake.errorMessages.single(), fragment.requireView().findViewById<TextView>(R.id.tvError)!!.text.toString())
        // On the retake screen the primary button goes back to capture.
        fragment.click(R.id.btnPrimary)
        waitFor { fragment.state() is DocModuleState.Capture }
    }

    /** A PDF of two blank pages, written out with its cross-reference table. */
    private fun twoPagePdf(): ByteArray {
        // Objects 1 to 4 are the catalog, the page tree, and two pages of 200x300 each.
        val objects = listOf(
            "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is taken before its object is written. Under ISO-8859-1 one char is one
        // byte, so these are byte offsets. The first is 9, the length of `%PDF-1.4\n`.
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // The table has 5 entries, for objects 0 to 4. Entry 0 is the free head, and each entry is
        // 20 bytes long.
        out.append("xref\n0 5\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        // `startxref` gives the byte offset where `xref` starts, so readers can find the table
        // from the end of the file.
        out.append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Serves the test's files as picked documents, typed by their extension. */
    class PickedFiles : ContentProvider() {
        /**
         * Only `getType` is used. `query`, `insert`, `update` and `delete` return null or 0, and
         * file contents come from the stream supplier that `pick` registers.
         */
        override fun onCreate() = true
        /**
         * The picked file's MIME type depends only on whether the URI path ends in `.pdf`.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Clicks upload, then checks that the picker asks for exactly PNG and PDF, in that order,
     * matching `uploadFileTypes`.
     */
    private fun pick(fragment: DocFragment, file: File) {
        fragment.click(R.id.btnUpload)
        shadowOf(Looper.getMainLooper()).idle()
        val activity = shadowOf(fragment.requireActivity())
        val started = activity.nextStartedActivityForResult
        assertEquals(listOf("image/png", "application/pdf"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // The URI path is the file's absolute path, so the extension that PickedFiles types by
        // stays at the end.
        val uri = Uri.parse("content://doc.files" + file.absolutePath)
        shadowOf(fragment.requireContext().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Hands the picker result to the fragment as RESULT_OK with the content URI, then waits
        // for review.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { fragment.state() is DocModuleState.Review }
    }

    @Test
    @Config(shadows = [PdfRendererShadow::class, PdfPageShadow::class])
    fun importedImageAndPdfPagesAreReviewedAndUploaded() {
        // Registers PickedFiles under the `doc.files` authority that `pick` builds its URIs with.
        Robolectric.setupContentProvider(PickedFiles::class.java, "doc.files")
        val fragment = launch(DocConfig(enableDocumentUpload = true, uploadFileTypes = listOf("png", "pdf")))
        waitFor { fragment.state() is DocModuleState.Instructions }
        pick(fragment, File(cardPicture()))
        val image = fragment.state() as DocModuleState.Review
        assertEquals(DocModuleState.DocSource.UPLOAD, image.source)
        // A picked image is saved as `doc_upload_<digits>.jpg`, whatever its original format.
        assertTrue(File(image.imagePath).name.matches(Regex("doc_upload_\\d+\\.jpg")))
        // Retake of an upload goes back to the instructions, where a PDF of two pages is picked.
        fragment.click(R.id.btnSecondary)
        waitFor { fragment.state() is DocModuleState.Instructions }
        val pdfFile = File.createTempFile("doc", ".pdf").apply { writeBytes(twoPagePdf()) }
        pick(fragment, pdfFile)
        // A PDF keeps its `.pdf` path, and review pages through it with the page switcher.
        assertTrue((fragment.state() as DocModuleState.Review).imagePath.endsWith(".pdf"))
        val view = fragment.requireView()
        waitFor { view.findViewById<View>(R.id.cvPdfPageSwitcher)!!.visibility == View.VISIBLE }
        assertEquals("Page 1 / 2", view.findViewById<TextView>(R.id.tvPage)!!.text.toString())
        // The next-page button moves the label from page 1 to page 2 of 2.
        fragment.click(R.id.fabNext)
        assertEquals("Page 2 / 2", view.findViewById<TextView>(R.id.tvPage)!!.text.toString())
        fragment.click(R.id.btnPrimary)
        waitFor { fragment.state() is DocModuleState.Successful }
        val response = fragment.getDocViewModel().eventFlow.replayCache.single()
        // `pageCount` in the response body must equal the PDF's two pages.
        assertTrue(response.responseBody!!.contains("\"pageCount\":2"))
    }

    @Test
    fun barcodeOnTheCardReachesResponseAndUpload() {
        System.setProperty("hk.camera.images", cardPicture(qr = "ID-4711-X"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // A large `readBarcodeTimeout` keeps barcode reading from timing out before the QR code is
        // read.
        val fragment = launch(DocConfig(shouldShowInstructionPage = false, shouldAutoCapture = true, shouldReadBarcode = true, readBarcodeTimeout = 600_000))
        waitFor { fragment.state() is DocModuleState.Successful }
        val response = fragment.getDocViewModel().eventFlow.replayCache.single()
        assertEquals("ID-4711-X", response.barcodeValue)
        // The barcode value must appear both in the response and in the body the server returns as
        // `barcodeString`.
        assertTrue(response.responseBody!!.contains("\"barcodeString\":\"ID-4711-X\""))
    }

    @Test
    fun backReturnsScreenByScreenThenEndsTheStep() {
        System.setProperty("hk.camera.images", cardPicture())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val fragment = launch(DocConfig())
        waitFor { fragment.state() is DocModuleState.Instructions }
        fragment.click(R.id.btnContinue)
        waitFor { fragment.state() is DocModuleState.Capture }
        // Back on capture returns to the instructions. Back on the instructions ends the step as
        // Failed with `CameraResult.Stopped`.
        fragment.click(R.id.ivBack)
        waitFor { fragment.state() is DocModuleState.Instructions }
        fragment.click(R.id.ivBack)
        waitFor { fragment.state() is DocModuleState.Failed }
        assertEquals(CameraResult.Stopped, (fragment.state() as DocModuleState.Failed).error)
    }

    @Test
    @Config(shadows = [WebCorePage::class])
    fun closeCancelsTheStep() {
        // With an empty doc config, no camera picture or permission is set up. The close button is
        // used as soon as it is shown.
        val screen = startDocumentStep("{}")
        waitFor { screen.get().findViewById<View>(R.id.ivClose)?.isShown == true }
        screen.get().findViewById<View>(R.id.ivClose)!!.performClick()
        val result = screen.result()
        // Closing is reported as `user_cancelled` with code 103 and the message "User cancelled".
        assertEquals(listOf("user_cancelled", 103, "User cancelled"), listOf(result.status, result.errorCode, result.errorMessage))
    }

}
