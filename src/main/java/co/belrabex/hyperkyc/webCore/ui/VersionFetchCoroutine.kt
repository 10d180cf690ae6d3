/*
 * Suspends until the activity's versionPatterns supplies a version string.
 */
package co.belrabex.hyperkyc.webCore.ui

internal class VersionFetchCoroutine(private val activity: HKWebCoreActivity) {
    suspend fun fetch(): String {
        return activity.versionPatterns.fetchVersion()
    }
}
