/*
 * Drives ExampleHostActivity under Robolectric through a series of scenarios in one test: an empty
 * app key, Back while loading, a failed config fetch retried three times then cancelled, a config
 * served by BackendStandIn, a two-step workflow from WebCorePage, and a full capture workflow.
 * Each scenario goes through host, which builds the host activity and then the SDK activity the
 * host asked to start. It lets a lambda act as the user, waits through finish, which also runs any
 * screen the SDK starts for a result, and hands the SDK's result back so the host prints it.
 * Scenarios share process-wide state: the system properties hyperkyc.baseUrl and hk.camera.images,
 * WebCorePage.workflow, NfcChip.onReader and the installed WebView package.
 */
package co.belrabex.hyperkyc.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.stubdevice.NfcChip
import co.belrabex.hyperkyc.stubdevice.NfcChipShadow
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the example host under Robolectric through each path the start reaches, playing the user
 * (Back, Retry, Cancel) and the backend (BackendStandIn on the port "hyperkyc.baseUrl" names, or
 * nothing listening there), the device (its WebView) and the web-core page (the WebCorePage stand-in).
 * Prints every HyperKycResult.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WebCorePage::class, NfcChipShadow::class], qualifiers = "w360dp-h640dp-mdpi")
class ExampleHostRunner {

    @Test
    fun run() {
        val port = Regex(""":(\d+)/?$""").find(
            System.getProperty("hyperkyc.baseUrl") ?: "http://127.0.0.1:18089/".also { System.setProperty("hyperkyc.baseUrl", it) },
        )!!.groupValues[1].toInt()

        // The first three scenarios run before BackendStandIn is started on the port.
        println("== bad input (empty appKey)")
        // No user actions here: the SDK screen has to finish on its own within finish's 15-second
        // wait.
        host("bad-input-app", "") { }
        println("== Back on the loading screen")
        // Back is pressed straight after setup, while the config is still loading.
        host("back-app") { sdk -> sdk.get().onBackPressed() }
        println("== config fetch failure: Retry three times, then Cancel (no backend)")
        host("offline-app") { sdk ->
            repeat(3) {
                // Retry only shows once a fetch has failed, and again after each retried fetch
                // fails, so each click first waits for it.
                waitUntil { sdk.view(R.id.btnRetry).visibility == View.VISIBLE }
                sdk.view(R.id.btnRetry).performClick()
            }
            waitUntil { sdk.view(R.id.btnCancel).visibility == View.VISIBLE }
            sdk.view(R.id.btnCancel).performClick()
        }
        println("== config loaded from the backend stand-in; the device has no WebView")
        // Started only after the failure scenarios; the finally block stops it even when a later
        // scenario throws, for example on a timeout.
        val backend = BackendStandIn().start(port)
        try {
            host("example-app") { }
            println("== a workflow run by the page stand-in (an event for the host, then a web-view step)")
            // Registering an enabled WebView provider package makes the device report a WebView
            // from here on, and it stays installed for the full workflow too.
            val webView = PackageInfo().apply {
                packageName = "com.google.android.webview"
                applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.webview"; enabled = true }
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(webView)
            ShadowWebView.setCurrentWebViewPackage(webView)
            // Two steps: an event step named hello, then a webview step with a URL, init data and
            // info.
            WebCorePage.workflow = """{"steps":[{"id":"hello","type":"event","input":{"name":"hello"}},""" +
                """{"id":"page","type":"webview","input":{"url":"https://pages.example/step","initData":"{}","info":"example"}}]}"""
            host("example-app") { }
            println("== the full workflow (-Dexample.workflow, -Dexample.images=<face>,<card>): permission, location, face, document, barcode, NFC")
            fullWorkflow()
        } finally {
            backend.stop()
        }
    }

    /**
     * The workflow of -Dexample.workflow (a {"steps":[...]} file; "{baseUrl}" in it = the backend) or the default one, the
     * camera showing the face picture, then for document and barcode steps the card (-Dexample.images=<face>,<card>, or
     * pictures drawn here). The device: camera and location granted, a GPS fix, NFC on, a chip with data for the AID.
     */
    private fun fullWorkflow() {
        val app = RuntimeEnvironment.getApplication()
        // The same AID goes into the default workflow's nfc step and keys the data the chip
        // answers with, so the reader asks for an AID the chip knows.
        val aid = "A0000002471001"
        // A workflow file given by -Dexample.workflow replaces the default six steps entirely.
        val workflow = System.getProperty("example.workflow")?.let { File(it).readText() } ?: """{"steps":[
            {"id":"camera","type":"permission","input":{"permission":"Camera"}},
            {"id":"location","type":"webview","input":{"url":"https://pages.example/step?action=location"}},
            {"id":"selfie","type":"face","input":{"url":"{baseUrl}v1/liveness","tag":"selfie","faceConfig":{"shouldShowInstructionPage":false,"shouldAutoCapture":true,"autoCaptureDuration":300}}},
            {"id":"doc","type":"document","input":{"url":"{baseUrl}v1/ocr","tag":"doc","side":"front","captureSide":"FRONT","countryId":"ind",
              "document":{"id":"id_card","name":"ID card","type":"card"},"docConfig":{"shouldShowInstructionPage":true,"shouldAutoCapture":true}}},
            {"id":"barcode","type":"barcode","input":{"qrConfig":{"showInstructions":true}}},
            {"id":"nfc","type":"nfc","input":{"aid":"$aid"}}]}"""
        WebCorePage.workflow = workflow.replace("{baseUrl}", System.getProperty("hyperkyc.baseUrl"))
        // With -Dexample.images, the part before the first comma is the face picture and the next
        // part the card; a value with no comma has no second element and the destructuring throws.
        // Without the property both pictures are drawn.
        val (face, card) = System.getProperty("example.images")?.split(',') ?: listOf(picture(face = true), picture(face = false))
        // The camera starts on the face picture; the user loop swaps it as the step on screen
        // changes.
        System.setProperty("hk.camera.images", face)
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val location = app.getSystemService(LocationManager::class.java)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis()
        })
        // NFC hardware and the feature are reported present, but the adapter is enabled only when
        // the NFC instruction screen appears.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The end user: holds the card up for document and barcode steps, taps each instruction screen's button, taps the chip;
        // when a step gives no result in 90 s, goes back and taps no more (so the next Back ends the step).
        host("example-app", screen = { web ->
            val done = mutableSetOf<Any>()
            var end = System.currentTimeMillis() + 90_000
            var gaveUp = false
            while (!web.isFinishing) {
                // The deadline counts from the start of this loop and is renewed only here, so
                // Back comes 90 s after the loop starts and then again every further 90 s until
                // the screen finishes.
                if (System.currentTimeMillis() > end) {
                    println("!! no step result in 90 s on " + (web as FragmentActivity).supportFragmentManager.findFragmentById(R.id.flContent) + ": the user goes back")
                    web.onBackPressedDispatcher.onBackPressed()
                    end = System.currentTimeMillis() + 90_000
                    gaveUp = true
                }
                // Each permission request is answered once with every requested permission
                // granted: a zero-filled IntArray is all PERMISSION_GRANTED, and done rejects a
                // request already answered.
                shadowOf(web).lastRequestedPermission?.takeIf { done.add(it) }?.let { asked ->
                    @Suppress("DEPRECATION")
                    web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                }
                // The fragment in flContent is the step on screen; its class's simple name picks
                // the camera picture and the actions below.
                val step = (web as FragmentActivity).supportFragmentManager.findFragmentById(R.id.flContent)
                val view = step?.view
                val name = step?.javaClass?.simpleName.orEmpty()
                if (name == "DocFragment" || name == "BarcodeFragment") System.setProperty("hk.camera.images", card)
                if (name == "FaceFragment") System.setProperty("hk.camera.images", face)
                // done.add(step) makes this run once per fragment instance and only once its view
                // exists; it also marks the step as seen whatever its name.
                if (view != null && done.add(step) && name == "NFCReaderInstructionFragment") {
                    shadowOf(NfcAdapter.getDefaultAdapter(web)).setEnabled(true)
                }
                // At most one button is clicked per pass: the first of Continue or Proceed that is
                // shown and was never clicked before. After giving up, no button is clicked.
                listOf(R.id.btnContinue, R.id.btnProceed).mapNotNull { view?.findViewById<View>(it) }
                    .firstOrNull { !gaveUp && it.isShown && done.add(it) }?.performClick()
                // The chip is tapped once per resumed reader fragment, keyed by a string built
                // from the fragment's hash code so it cannot match the objects already in done.
                if (name == "WebCoreNFCReaderFragment" && step!!.isResumed && done.add("chip:" + step.hashCode())) {
                    NfcChip(mapOf(aid to "example chip data".toByteArray())).tap(shadowOf(NfcAdapter.getDefaultAdapter(web)))
                }
                // Advances the main looper by 40 ms of simulated time, then sleeps 5 ms of real
                // time so work on other threads can move on.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40))
                Thread.sleep(5)
            }
        })
        // Cleared so no later run picks up this workflow or the chip reader hook.
        WebCorePage.workflow = null
        NfcChip.onReader = null
    }

    /** A dark oval face on light (480x640), or a light card with a QR code on grey (720x1246, twice the 360x623 capture screen). */
    private fun picture(face: Boolean): String {
        val bitmap = if (face) Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(720, 1246, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        if (face) {
            canvas.drawColor(Color.rgb(235, 235, 235))
            canvas.drawOval(160f, 250f, 320f, 460f, paint.apply { color = Color.rgb(90, 60, 50) })
        } else {
            canvas.drawColor(Color.rgb(70, 70, 70))
            canvas.drawRect(112f, 465f, 608f, 685f, paint.apply { color = Color.rgb(225, 225, 225) })
            paint.color = Color.rgb(20, 20, 20)
            // Four dark 208x6 bars at y 505, 545, 585 and 625, on the left part of the card.
            for (i in 1..4) canvas.drawRect(132f, 465f + 40 * i, 340f, 471f + 40 * i, paint)
            val qr = QRCodeWriter().encode("EXAMPLE-ID-4711", BarcodeFormat.QR_CODE, 180, 180)
            // Each set QR module is one pixel at (410+x, 485+y), so the 180x180 code covers x
            // 410..590 and y 485..665, inside the card at 112..608 by 465..685.
            for (x in 0 until qr.width) for (y in 0 until qr.height) if (qr[x, y]) canvas.drawRect(410f + x, 485f + y, 411f + x, 486f + y, paint)
        }
        // The file is removed when the JVM exits; PNG is lossless, so the quality of 100 has no
        // effect.
        return File.createTempFile(if (face) "face" else "card", ".png")
            .apply { deleteOnExit(); outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.absolutePath
    }

    /** Starts the host, runs the SDK screen it launches through [user] (and the screen that one starts through [screen]), and hands the result back. */
    private fun host(appId: String, appKey: String = "example-key", screen: (Activity) -> Unit = {}, user: (ActivityController<Activity>) -> Unit = {}) {
        val intent = Intent().putExtra("appId", appId).putExtra("appKey", appKey)
        // setup runs the host through create, start and resume; with no saved state its onCreate
        // launches the workflow, which Robolectric records as an activity started for result.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        // Taking the recorded start removes it, so the next scenario does not see it.
        val started = shadowOf(host).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val sdk = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        user(sdk)
        finish(sdk.get(), screen)
        // Delivering the SDK's result code and intent to the host runs its registered result
        // callback, which stores and prints the HyperKycResult.
        shadowOf(host).receiveResult(started.intent, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
    }

    /** Waits until [activity] finishes, first running to its end any screen it starts for a result. */
    private fun finish(activity: Activity, user: (Activity) -> Unit = {}) {
        // peek leaves the recorded start in place, so the check can repeat until one appears.
        waitUntil { activity.isFinishing || shadowOf(activity).peekNextStartedActivityForResult() != null }
        if (!activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivityForResult
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next.intent.component!!.className) as Class<Activity>, next.intent).setup().get()
            user(screen)
            // Screens started by that screen are run without user actions.
            finish(screen)
            shadowOf(activity).receiveResult(next.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            // After its sub-screen's result arrives, the activity is expected to finish on its
            // own.
            waitUntil { activity.isFinishing }
        }
    }

    /**
     * Throws if the current layout has no view with this id.
     */
    private fun ActivityController<Activity>.view(id: Int): View = get().findViewById<View>(id)!!

    private fun waitUntil(condition: () -> Boolean) {
        // A 15-second real-time limit; check throws IllegalStateException "timed out" once it
        // passes.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the tasks already due on the main looper without moving its clock forward;
            // the sleep gives other threads 20 ms.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
