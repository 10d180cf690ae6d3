package co.belrabex.hyperkyc

import android.content.Context
import android.content.res.Configuration
import co.belrabex.hyperkyc.data.models.HKThemeMode

internal fun Context.isSystemInDarkMode(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** This context with its night mode set by [mode], so light or dark resources resolve to match. */
internal fun Context.themedContext(mode: HKThemeMode): Context {
    val night = when (mode) {
        HKThemeMode.LIGHT -> Configuration.UI_MODE_NIGHT_NO
        HKThemeMode.DARK -> Configuration.UI_MODE_NIGHT_YES
        HKThemeMode.SYSTEM -> return this
    }
    val configuration = Configuration(resources.configuration)
    configuration.uiMode = night or (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
    return createConfigurationContext(configuration)
}
