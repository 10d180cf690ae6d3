/*
 * Declares a class with no fields, methods or constructor parameters.
 */
package co.belrabex.hyperkyc

class EmptyHolder2
