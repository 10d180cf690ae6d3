/*
 * Contract for objects that report whether a view exists and expose a state identifier.
 */
package co.belrabex.hyperkyc

interface ViewStateHolder {

    fun hasView(): Boolean

    val stateId: String
}
