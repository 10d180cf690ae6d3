/*
 * Declares an empty class with no members, state or behavior.
 */
package co.belrabex.hyperkyc

class ReservedPlaceholder
