package co.belrabex.hyperkyc

/**
 * Declares no properties or members of its own.
 */
class EmptyHolder
