/*
 * Declares an empty class with no members or behaviour.
 */
package co.belrabex.hyperkyc

class Placeholder2
