/*
 * Resume hook for CounterStore that stores the incoming value, sets label's sign bit and calls
 * getTransactionId() again.
 */
package co.belrabex.hyperkyc

internal class ResumeContinuation(
    private val owner: CounterStore
) {
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(value: Any?): Any? {
        result = value
        label = label or Integer.MIN_VALUE
        return owner.getTransactionId()
    }
}
