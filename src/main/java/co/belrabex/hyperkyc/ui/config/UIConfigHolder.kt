/*
 * Holds the current UI config, starting at DEFAULT; it is volatile, so a value set on one thread
 * is seen by others.
 */
package co.belrabex.hyperkyc.ui.config

open class UIConfigHolder {
    @Volatile
    var uiConfig = UIConfig.DEFAULT
}
