/*
 * Declares an empty public class with no members or state.
 */
package co.belrabex.hyperkyc

class Marker2
