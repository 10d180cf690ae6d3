/*
 * Value-style config pairing a files directory with a frame count, with equality and hashing over
 * both fields.
 */
package co.belrabex.hyperkyc

import java.io.File

class FrameExtractorConfig(val filesDir: File, val numberOfFrames: Int) {
    override fun toString(): String {
        return "FrameExtractorConfig(filesDir=$filesDir, numberOfFrames=$numberOfFrames)"
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination, e.g. a directory hash of 5 and 10 frames gives
        // 31*5+10 = 165.
        var result: Int = filesDir.hashCode()
        result = 31 * result + numberOfFrames.hashCode()
        return result
    }

    /**
     * Identity short-circuits first, then both fields must match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FrameExtractorConfig) {
            return false
        }
        val config = other
        if (this.filesDir != config.filesDir) {
            return false
        }
        if (this.numberOfFrames != config.numberOfFrames) {
            return false
        }
        return true
    }
}
