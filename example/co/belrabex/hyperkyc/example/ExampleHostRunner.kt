package co.belrabex.hyperkyc.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the example host under Robolectric through each path the start reaches, playing the user
 * (Back, Retry, Cancel) and the backend (BackendStandIn on the port "hyperkyc.baseUrl" names, or
 * nothing listening there). Prints every HyperKycResult.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRunner {

    @Test
    fun run() {
        val port = Regex(""":(\d+)/?$""").find(
            System.getProperty("hyperkyc.baseUrl") ?: "http://127.0.0.1:18089/".also { System.setProperty("hyperkyc.baseUrl", it) },
        )!!.groupValues[1].toInt()

        println("== bad input (empty appKey)")
        host("bad-input-app", "") { }
        println("== Back on the loading screen")
        host("back-app") { sdk -> sdk.get().onBackPressed() }
        println("== config fetch failure: Retry three times, then Cancel (no backend)")
        host("offline-app") { sdk ->
            repeat(3) {
                waitUntil { sdk.view(R.id.btnRetry).visibility == View.VISIBLE }
                sdk.view(R.id.btnRetry).performClick()
            }
            waitUntil { sdk.view(R.id.btnCancel).visibility == View.VISIBLE }
            sdk.view(R.id.btnCancel).performClick()
        }
        println("== config loaded from the backend stand-in; the device has no WebView")
        val backend = BackendStandIn().start(port)
        try {
            host("example-app") { }
        } finally {
            backend.stop()
        }
    }

    /** Starts the host, runs the SDK screen it launches through [user], and hands the result back. */
    private fun host(appId: String, appKey: String = "example-key", user: (ActivityController<Activity>) -> Unit) {
        val intent = Intent().putExtra("appId", appId).putExtra("appKey", appKey)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        val started = shadowOf(host).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val sdk = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        user(sdk)
        waitUntil { sdk.get().isFinishing }
        shadowOf(host).receiveResult(started.intent, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
    }

    private fun ActivityController<Activity>.view(id: Int): View = get().findViewById<View>(id)!!

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
