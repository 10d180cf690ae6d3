package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import co.belrabex.hyperkyc.readBundledWebCoreVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The web-core SDK version the page runs: the bundled script's version line, read from the assets,
 * unless the page or the remote config names another one.
 */
class WebCoreVersionPatterns(private val application: Application) {

    /** Last known version; reported to crash keys and analytics. */
    var version: String = ""

    /** The bundled script's version, or the last known one when the assets carry none. */
    suspend fun fetchVersion(): String = withContext(Dispatchers.IO) {
        application.assets.readBundledWebCoreVersion() ?: version
    }

    companion object {
        /** The bundled script's version line, e.g. `var sdkVersion = "1.0.0";` (group 1 = the version). */
        val sdkVersion = Regex("""sdkVersion\s*[=:]\s*["']([^"']+)["']""")
    }
}
