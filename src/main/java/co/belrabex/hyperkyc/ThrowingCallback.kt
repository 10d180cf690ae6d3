package co.belrabex.hyperkyc

internal class ThrowingCallback : (Throwable) -> Unit {
    // Always fails with a NullPointerException, whatever error is passed in.
    override fun invoke(error: Throwable) {
        throw NullPointerException()
    }
}
