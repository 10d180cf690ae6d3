/*
 * Supplies the current wall-clock time in epoch milliseconds on each call.
 */
package co.belrabex.hyperkyc

internal object TimestampProvider : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
