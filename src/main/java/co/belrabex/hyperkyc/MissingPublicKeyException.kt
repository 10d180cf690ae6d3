/*
 * An IllegalStateException with a fixed message for when encryption has no public key.
 */
package co.belrabex.hyperkyc

class MissingPublicKeyException : IllegalStateException("PublicKey is missing — cannot perform encryption")
