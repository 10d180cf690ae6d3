// Stands in for the device camera (CameraX, androidx.camera:camera-core): the resolution request of a use case.
// The camera stand-in has one size per picture, the image file's own, so the request is only carried.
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
