/*
 * Wraps one ImageProxy so that toJpeg on it can be called as a suspending function.
 */
package co.belrabex.hyperkyc

import androidx.camera.core.ImageProxy

internal class ImageBytesLambda(
    private val proxy: ImageProxy
) {
    suspend operator fun invoke() = toJpeg(proxy)
}
