/*
 * Runs the web module controller's dispatch step from inside a suspending call.
 */
package co.belrabex.hyperkyc

internal class RunDispatchCoroutine(private val controller: WebViewModuleFragment) {
    suspend fun run() {
        controller.dispatch()
    }
}
