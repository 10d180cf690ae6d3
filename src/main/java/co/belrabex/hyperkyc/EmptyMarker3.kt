/*
 * Declares one public class with no members, fields, constructor parameters or behavior.
 */
package co.belrabex.hyperkyc

class EmptyMarker3
