// Stands in for the device camera's preview (CameraX, androidx.camera:camera-view): a FrameLayout that shows the
// latest frame of the camera stand-in in an ImageView, cropped to fill the view like PreviewView's FILL_CENTER.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview
import java.util.concurrent.atomic.AtomicReference

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val frameView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val pending = AtomicReference<Bitmap?>()

    init {
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Frames arrive on the camera's thread; one post at a time carries the newest to the view. */
    val surfaceProvider = Preview.SurfaceProvider { frame ->
        if (pending.getAndSet(frame) == null) {
            post { frameView.setImageBitmap(pending.getAndSet(null)) }
        }
    }
}
