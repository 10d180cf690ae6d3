package co.belrabex.hyperkyc

/**
 * Has no members or state of its own.
 */
class EmptyMarker
