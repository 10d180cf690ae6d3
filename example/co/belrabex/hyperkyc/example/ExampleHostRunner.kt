package co.belrabex.hyperkyc.example

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.stubserver.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import co.belrabex.hyperkyc.webcorepage.WebCorePage
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the example host under Robolectric through each path the start reaches, playing the user
 * (Back, Retry, Cancel) and the backend (BackendStandIn on the port "hyperkyc.baseUrl" names, or
 * nothing listening there), the device (its WebView) and the web-core page (the WebCorePage stand-in).
 * Prints every HyperKycResult.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebCorePage::class])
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
            println("== a workflow run by the page stand-in (an event for the host, then a web-view step)")
            val webView = PackageInfo().apply {
                packageName = "com.google.android.webview"
                applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.webview"; enabled = true }
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(webView)
            ShadowWebView.setCurrentWebViewPackage(webView)
            WebCorePage.workflow = """{"steps":[{"id":"hello","type":"event","input":{"name":"hello"}},""" +
                """{"id":"page","type":"webview","input":{"url":"https://pages.example/step","initData":"{}","info":"example"}}]}"""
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
        finish(sdk.get())
        shadowOf(host).receiveResult(started.intent, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
    }

    /** Waits until [activity] finishes, first running to its end any screen it starts for a result. */
    private fun finish(activity: Activity) {
        waitUntil { activity.isFinishing || shadowOf(activity).peekNextStartedActivityForResult() != null }
        if (!activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivityForResult
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next.intent.component!!.className) as Class<Activity>, next.intent).setup().get()
            finish(screen)
            shadowOf(activity).receiveResult(next.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            waitUntil { activity.isFinishing }
        }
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
