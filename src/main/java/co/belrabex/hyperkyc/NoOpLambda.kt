/*
 * A shared zero-argument callback that does nothing when it is invoked.
 */
package co.belrabex.hyperkyc

internal object NoOpLambda : () -> Unit {
  override fun invoke() {}
}
