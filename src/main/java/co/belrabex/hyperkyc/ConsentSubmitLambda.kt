package co.belrabex.hyperkyc

internal class ConsentSubmitLambda(
    private val dataSource: CaptureStateHolder,
) {

    /**
     * Suspends until captureDocument returns.
     */
    suspend fun invoke() {
        dataSource.captureDocument()
    }
}
