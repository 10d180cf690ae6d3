/*
 * Empty class with no members or behavior.
 */
package co.belrabex.hyperkyc

class Marker
