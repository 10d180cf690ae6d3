/*
 * Holds two untyped lists, frame differences and frame data lengths, as one value.
 */
package co.belrabex.hyperkyc

data class FrameDiffData(
    val frameDiffs: List<*>,
    val frameDataLength: List<*>
)
