/*
 * Declares an empty class with no members or constructor parameters.
 */
package co.belrabex.hyperkyc

class ReservedHolder
