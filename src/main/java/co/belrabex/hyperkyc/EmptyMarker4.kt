/*
 * Declares an empty class that has no members, state or behaviour.
 */
package co.belrabex.hyperkyc

class EmptyMarker4
