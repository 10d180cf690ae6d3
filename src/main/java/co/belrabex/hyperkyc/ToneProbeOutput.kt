/*
 * Result of a tone probe: nullable success and support flags plus a non-null timeout flag.
 */
package co.belrabex.hyperkyc

data class ToneProbeOutput(
    val isSuccess: Boolean?,
    val isSupported: Boolean?,
    val timedOut: Boolean
)
