/*
 * Mutable holder for optional pixel and byte arrays, both starting null.
 */
package co.belrabex.hyperkyc

class FrameBuffers {
    @JvmField
    var pixels: IntArray? = null

    @JvmField
    var bytes: ByteArray? = null
}
