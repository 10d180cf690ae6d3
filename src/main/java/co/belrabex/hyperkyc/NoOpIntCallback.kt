/*
 * Integer callback that ignores its argument and does nothing when invoked.
 */
package co.belrabex.hyperkyc

internal class NoOpIntCallback : (Int) -> Unit {
    override fun invoke(value: Int) {}
}
