/*
 * Supplies a constant false as FeatureFlags.lazyFalse's lazy initializer.
 */
package co.belrabex.hyperkyc

internal object FalseSupplier : () -> Boolean {
    override fun invoke() = false
}
