/*
 * Supplies a zero-argument function whose every call throws NullPointerException.
 */
package co.belrabex.hyperkyc

class PlaceholderLambda : Function0<Any> {
    override fun invoke(): Any {
        throw NullPointerException()
    }
}
