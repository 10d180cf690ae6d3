package co.belrabex.hyperkyc

/**
 * Handler that drops every throwable: no log, no rethrow, no state change.
 */
internal object NoOpErrorHandler : (Throwable) -> Unit {

    // Errors are deliberately ignored
    override fun invoke(error: Throwable) {
    }
}
