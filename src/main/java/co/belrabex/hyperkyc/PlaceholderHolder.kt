/*
 * Empty class declaration with no members, state or behaviour.
 */
package co.belrabex.hyperkyc

class PlaceholderHolder
