/*
 * Implements `() -> KoinComponentHolder` as a class, so an instance fits where that provider type
 * is expected.
 */
package co.belrabex.hyperkyc


internal class KoinComponentCastLambda : () -> KoinComponentHolder {
    override fun invoke(): KoinComponentHolder = null as KoinComponentHolder
}
