/*
 * Suspends on the collector's collectScan with null, returning its result.
 */
package co.belrabex.hyperkyc

internal class ServiceResultContinuation(private val owner: BarcodeScanCollector) {

    suspend fun invokeSuspend() = owner.collectScan(null)
}
