/*
 * Reads and sets the hunterMode flag on the FeatureConfig held by the global Koin instance.
 * initHunterMode writes the flag and isHunterMode reads it through a fresh lookup, so the value
 * carries over only if Koin returns the same FeatureConfig each time.
 */
package co.belrabex.hyperkyc

import android.content.Context
import android.content.pm.PackageManager

object HunterModeUtils {

    fun getRootState(): FeatureConfig {
        return KoinInstance.koin.get<FeatureConfig>()
    }

    fun isHunterMode(): Boolean {
        return getRootState().hunterMode
    }

    fun initHunterMode(context: Context) {
        val state = getRootState()
        val appContext = context.applicationContext
        val packageName = appContext.packageName
        // True only for packages starting with "co.belrabex." whose manifest meta-data sets
        // HUNTER_MODE to true; any lookup failure counts as disabled.
        state.hunterMode = if (packageName?.startsWith("co.belrabex.") == true) {
            // A missing meta-data bundle or key reads as false, as does any exception from the
            // package lookup.
            val isEnabled = try {
                val ai = appContext.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                ai.metaData?.getBoolean("co.belrabex.hyperkyc.HUNTER_MODE", false) ?: false
            } catch (e: Throwable) {
                false
            }
            val hasPrefix = packageName.startsWith("co.belrabex.")
            hasPrefix && isEnabled
        } else {
            false
        }
    }
}
