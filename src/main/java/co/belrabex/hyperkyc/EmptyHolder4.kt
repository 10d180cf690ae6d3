/*
 * Declares an internal class with no members, state or behaviour.
 */
package co.belrabex.hyperkyc

internal class EmptyHolder4
