/*
 * Shared callback for places that need a () -> Unit but no action.
 */
package co.belrabex.hyperkyc

object NoOpUnitLambda : () -> Unit {
    override fun invoke() {
    }
}
