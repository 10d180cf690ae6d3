package co.belrabex.hyperkyc

/**
 * Declares no constructor parameters, properties or methods.
 */
class EmptyMarker
