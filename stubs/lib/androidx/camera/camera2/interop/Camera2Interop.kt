// Stands in for the device camera's Camera2 interop (CameraX, androidx.camera:camera-camera2). The camera stand-in
// answers the characteristics a file feed has (see StandInCamera.characteristic) and applies the one request option
// a file feed can honour, SCALER_CROP_REGION; other options are kept on the use case or the camera, unused.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.ExtendableBuilder
import androidx.camera.lifecycle.StandInCamera

annotation class ExperimentalCamera2Interop

object Camera2Interop {
    class Extender<T>(private val builder: ExtendableBuilder<T>) {
        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback) = apply {
            builder.sessionCaptureCallback = callback
        }

        fun <V> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V) = apply {
            builder.captureRequestOptions[key] = value
        }
    }
}

class CaptureRequestOptions private constructor(val options: Map<CaptureRequest.Key<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <V> getCaptureRequestOption(key: CaptureRequest.Key<V>): V? = options[key] as V?

    class Builder {
        private val options = mutableMapOf<CaptureRequest.Key<*>, Any?>()
        fun <V> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V) = apply { options[key] = value }
        fun <V> clearCaptureRequestOption(key: CaptureRequest.Key<V>) = apply { options.remove(key) }
        fun build() = CaptureRequestOptions(options.toMap())
    }
}

class Camera2CameraInfo private constructor(private val camera: StandInCamera) {
    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = camera.characteristic(key)

    companion object {
        @JvmStatic
        fun from(cameraInfo: CameraInfo) = Camera2CameraInfo(cameraInfo as StandInCamera)
    }
}

class Camera2CameraControl private constructor(private val camera: StandInCamera) {
    /** Replaces the options set before, as Camera2CameraControl does. */
    fun setCaptureRequestOptions(options: CaptureRequestOptions) {
        camera.cropRegion = options.getCaptureRequestOption(CaptureRequest.SCALER_CROP_REGION)
    }

    companion object {
        @JvmStatic
        fun from(cameraControl: CameraControl) = Camera2CameraControl(cameraControl as StandInCamera)
    }
}
