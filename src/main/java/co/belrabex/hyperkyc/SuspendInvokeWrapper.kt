/*
 * Lets a plain block be called as a suspend function that takes Unit.
 */
package co.belrabex.hyperkyc

class SuspendInvokeWrapper(private val block: () -> Unit) {
    suspend operator fun invoke(value: Unit) {
        block()
    }
}
