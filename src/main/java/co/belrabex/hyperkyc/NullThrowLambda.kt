/*
 * A Function0 whose invoke always throws a NullPointerException with no message.
 */
package co.belrabex.hyperkyc

class NullThrowLambda : Function0<Any> {
    override fun invoke(): Any {
        throw NullPointerException()
    }
}
