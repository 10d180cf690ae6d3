/*
 * Returns the version string from the activity's versionPatterns, suspending until fetchVersion
 * completes.
 */
package co.belrabex.hyperkyc.webCore.ui

internal class SettingsFetchLambda(
    private val activity: HKWebCoreActivity,
) {
    suspend fun run(): String {
        val configPatterns = activity.versionPatterns
        return configPatterns.fetchVersion()
    }
}
