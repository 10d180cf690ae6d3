package co.belrabex.hyperkyc

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView

/**
 * Looks up the Play Store, Play Services and the WebView provider through the package manager
 * (the packages are declared in the manifest's <queries>).
 */
internal object DeviceChecks {
    private const val PLAY_STORE = "com.android.vending"
    private const val PLAY_SERVICES = "com.google.android.gms"
    private const val WEBVIEW = "com.google.android.webview"

    /** The Play Store's package info, or null when it is not installed. */
    fun playStorePackage(context: Context): PackageInfo? = packageInfo(context, PLAY_STORE)

    /** The installed Play Services version code, or 0 when it is not installed. */
    fun playServicesVersion(context: Context): Int =
        packageInfo(context, PLAY_SERVICES)?.let {
            if (Build.VERSION.SDK_INT >= 28) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode
        } ?: 0

    /** The current WebView provider's package info, or null when there is none. */
    fun webViewPackage(context: Context): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 26) WebView.getCurrentWebViewPackage() else packageInfo(context, WEBVIEW)

    fun isWebViewEnabled(context: Context): Boolean {
        val packageName = webViewPackage(context)?.packageName ?: return false
        return runCatching { context.packageManager.getApplicationInfo(packageName, 0).enabled }.getOrDefault(false)
    }

    private fun packageInfo(context: Context, packageName: String): PackageInfo? =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
}
