/*
 * Invoking this asks the held presenter to capture a document.
 */
package co.belrabex.hyperkyc

internal class ConsentSubmitLambda(
    private val dataSource: DocCameraPresenter,
) {

    suspend fun invoke() {
        dataSource.captureDocument()
    }
}
