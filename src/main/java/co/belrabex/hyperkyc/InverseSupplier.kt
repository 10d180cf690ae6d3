/*
 * Negates FeatureFlags.lazyFalse, which triggers that flag's lazy initialization first.
 */
package co.belrabex.hyperkyc

internal object InverseSupplier : () -> Boolean {
    override fun invoke() = !FeatureFlags.lazyFalse
}
