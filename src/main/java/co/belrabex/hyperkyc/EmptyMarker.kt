package co.belrabex.hyperkyc

/**
 * Declares no members, so implementing it adds no behaviour.
 * Has no members or state of its own.
 * Declares no constructor parameters, properties or methods.
 */
public interface EmptyMarker {
}
