/*
 * Suspending callbacks that handle either a map output or a suspend block output.
 */
package co.belrabex.hyperkyc

internal interface SuspendMapHandler {
    suspend fun handleMap(output: Map<*, *>): Any?
    suspend fun handleBlock(output: suspend (Any?) -> Any?): Any?
}
