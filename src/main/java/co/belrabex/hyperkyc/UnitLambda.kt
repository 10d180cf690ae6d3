/*
 * Singleton no-argument function that does nothing when invoked.
 */
package co.belrabex.hyperkyc

internal object UnitLambda : () -> Unit {

    override fun invoke() {
    }
}
