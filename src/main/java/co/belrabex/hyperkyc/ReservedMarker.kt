/*
 * Declares an empty public class with no members or behaviour.
 */
package co.belrabex.hyperkyc

class ReservedMarker
