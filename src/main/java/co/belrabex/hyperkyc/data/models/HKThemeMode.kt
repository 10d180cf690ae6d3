package co.belrabex.hyperkyc.data.models

import co.belrabex.hypersnapsdk.objects.HKThemeMode as HyperSnapHKThemeMode

/**
 * Each constant maps one to one onto HyperSnap's theme mode. Neither conversion below has an else
 * branch, so a new constant on either side fails to compile until mapped.
 */
enum class HKThemeMode {
    LIGHT,
    DARK,
    SYSTEM;

    /**
     * Converts this theme mode to the corresponding HyperSnap theme mode.
     */
    internal fun toHyperSnapThemeMode(): HyperSnapHKThemeMode = when (this) {
        LIGHT -> HyperSnapHKThemeMode.LIGHT
        DARK -> HyperSnapHKThemeMode.DARK
        SYSTEM -> HyperSnapHKThemeMode.SYSTEM
    }

    companion object {
        /**
         * Converts a HyperSnap theme mode to the corresponding HyperKYC theme mode.
         */
        internal fun fromHyperSnapThemeMode(mode: HyperSnapHKThemeMode): HKThemeMode = when (mode) {
            HyperSnapHKThemeMode.LIGHT -> LIGHT
            HyperSnapHKThemeMode.DARK -> DARK
            HyperSnapHKThemeMode.SYSTEM -> SYSTEM
        }
    }
}
