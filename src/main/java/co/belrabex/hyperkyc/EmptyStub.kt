/*
 * Declares a class with no members, constructor parameters or behaviour.
 */
package co.belrabex.hyperkyc

class EmptyStub
