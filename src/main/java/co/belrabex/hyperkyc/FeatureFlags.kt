/*
 * Holds lazy flags; lazyInverse negates lazyFalse, so it evaluates to true.
 */
package co.belrabex.hyperkyc

object FeatureFlags {
    val lazyFalse by lazy(FalseSupplier)
    @JvmStatic val lazyInverse by lazy(InverseSupplier)
    fun nullIfBlank(s: String?) = s.takeUnless { it.isNullOrBlank() }
}
