/*
 * Ends the crash-reporting session from inside a suspending call.
 */
package co.belrabex.hyperkyc

internal class StartupCoroutine {
    suspend fun run() {
        CrashReporter.endSession2()
    }
}
