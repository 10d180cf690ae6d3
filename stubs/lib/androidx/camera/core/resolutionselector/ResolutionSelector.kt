// Stands in for the device camera (CameraX, androidx.camera:camera-core): the resolution request of a use case.
// The camera stand-in gives an ImageAnalysis its frames at the bound size (see ProcessCameraProvider).
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(val boundSize: Size?, val fallbackRule: Int)

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { this.strategy = strategy }
        fun build() = ResolutionSelector(strategy)
    }
}
