package co.belrabex.hyperkyc


/**
 * Supplies an KoinComponentHolder when invoked as a no-argument function.
 */
class KoinComponentResolver : () -> KoinComponentHolder {
    override fun invoke(): KoinComponentHolder = null as KoinComponentHolder
}
