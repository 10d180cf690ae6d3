/*
 * Time source that returns the current wall-clock time in epoch milliseconds on each call.
 */
package co.belrabex.hyperkyc

internal object CurrentTimeProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
