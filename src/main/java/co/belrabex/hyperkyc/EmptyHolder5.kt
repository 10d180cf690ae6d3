/*
 * Declares a class with no members, state or behaviour.
 */
package co.belrabex.hyperkyc

class EmptyHolder5
