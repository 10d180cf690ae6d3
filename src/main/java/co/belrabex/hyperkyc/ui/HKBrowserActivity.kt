package co.belrabex.hyperkyc.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A workflow's browser step: started for result with the step's URL as its data, it opens that URL
 * in the browser. The browser's redirect back to the app reaches it through HKRedirectionActivity
 * (onNewIntent), and the redirect URI is handed back as this activity's result.
 */
internal class HKBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivity(Intent(Intent.ACTION_VIEW, intent.data))
        }
    }

    private var browserOpened = false

    /** Back from the browser without a redirect (onNewIntent comes before this): the step is cancelled. */
    override fun onResume() {
        super.onResume()
        if (browserOpened && !isFinishing) finish()
        browserOpened = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setResult(RESULT_OK, Intent().setData(intent.data))
        finish()
    }
}
