/*
 * Two-Int callback that ignores both arguments and does nothing.
 */
package co.belrabex.hyperkyc

internal object IntPairNoOp : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) { }
}
