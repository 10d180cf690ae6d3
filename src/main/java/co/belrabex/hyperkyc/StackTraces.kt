/*
 * Returns the top element of a fresh stack trace.
 */
package co.belrabex.hyperkyc

object StackTraces {
  fun firstStackTraceElement(stackTraceProbe: String): StackTraceElement? {
    val t = Throwable()
    // Null when the runtime gives an empty trace.
    return t.stackTrace.firstOrNull()
  }
}
